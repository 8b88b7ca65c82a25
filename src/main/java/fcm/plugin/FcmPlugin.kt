/*
 * Connects a Flutter method channel named "fcm" to Android notification features: badge counts,
 * topic subscription, local notifications, a saved enable flag and FCM token lookup. Attaching to
 * the engine creates the channel and registers a broadcast receiver that forwards the stored
 * message payload to Dart as "on_message"; detaching removes both. Attaching to an activity stores
 * it, listens for new intents and sets the shared application context that the badge and
 * preference calls read. Notification taps reach Dart as "on_click_notification", either from new
 * intents or when Dart calls "startListener", which needs the activity to be attached first
 * because it reads the activity's intent.
 */
package fcm.plugin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import badge.BadgeUpdater
import com.google.firebase.messaging.FirebaseMessaging
import com.notification.fcm.receiver.OnMessageReceived
import events.EngineEvents
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import notification.NotificationPresenter
import org.json.JSONException
import utils.AppContext
import utils.NotificationStore

/** FcmPlugin */
class FcmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.NewIntentListener, ActivityAware {

    private lateinit var channel: MethodChannel
    /**
     * Set only when an activity attaches or reattaches, so "startListener" called before that
     * throws on access.
     */
    private lateinit var activity: Activity
    private lateinit var  pluginBinding: FlutterPlugin.FlutterPluginBinding
    /**
     * Limits the receiver to broadcasts carrying the receiver action.
     */
    private val filter = IntentFilter(OnMessageReceived.receiverAction())
    private lateinit var receiver: BroadcastReceiver

    override fun onNewIntent(intent: Intent): Boolean {
        if (intent.extras != null) {
            // A non-empty converted map must hold a "flutter_notification" entry, because getValue
            // throws when the key is absent; its string form is what Dart receives.
            val data = NotificationStore.instance.convert(intent.extras!!)
            if (data.isNotEmpty()) {
                Log.d("FLUTTER BACKGROUND : ", data.getValue("flutter_notification").toString())
                channel.invokeMethod("on_click_notification", data.getValue("flutter_notification").toString())
            }
            // True reports the intent as handled to the embedding whether or not anything was sent
            // to Dart.
            return true
        }

        if (intent.action == OnMessageReceived.clickAction() && intent.getStringExtra("flutter_notification") != null) {
            Log.d("FLUTTER FORGROUND : ", intent.getStringExtra("flutter_notification").toString())
            channel.invokeMethod("on_click_notification", intent.getStringExtra("flutter_notification"))
        }
        return true
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fcm")
        channel.setMethodCallHandler(this)
        pluginBinding = flutterPluginBinding
        receiver = object: BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // The payload comes from the stored "data" preference, not the intent, and is sent
                // as null when unset.
                val prefs: SharedPreferences = context.getSharedPreferences(
                    OnMessageReceived.prefsName(),
                    Context.MODE_PRIVATE
                )
                channel.invokeMethod("on_message", prefs.getString("data", null))
            }

        }
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flutterPluginBinding.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            flutterPluginBinding.applicationContext.registerReceiver(receiver, filter)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Unregisters the same receiver instance registered on attach.
        binding.applicationContext.unregisterReceiver(receiver)
    }

    @Throws(JSONException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "set_badge" -> {
                // Each branch casts the arguments to a map and reads keys with getValue, so Dart
                // must send a map with these keys and types; a missing key or wrong type throws
                // before any result is sent.
                val args = call.arguments as Map<String, Any>
                val number = args.getValue("number") as Int
                // Sets the launcher badge directly without changing the stored count that
                // "clear_badge" subtracts from.
                BadgeUpdater.update(AppContext.getContext(), number)
                result.success(true)
            }
            "clear_badge" -> {
                val args = call.arguments as Map<String, Any>
                val number = args.getValue("number") as Int
                decrementBadge(number)
                result.success(true)
            }
            "subscribeToTopic" -> {
                val args = call.arguments as Map<String, Any>
                FirebaseMessaging.getInstance().subscribeToTopic(args.getValue("topic") as String)
                result.success(true)
            }
            "unsubscribeFromTopic" -> {
                val args = call.arguments as Map<String, Any>
                FirebaseMessaging.getInstance().unsubscribeFromTopic(args.getValue("topic") as String)
                result.success(true)
            }
            "show_notification" -> {
                val args = call.arguments as Map<String, Any>
                // Title and body go through toString, so values that are not strings are shown in
                // their string form.
                NotificationPresenter().show(args.getValue("title").toString(), args.getValue("body").toString(), null)
                result.success(true)
            }
            "enable_notifications" -> {
                val args = call.arguments as Map<String, Any>
                val state = args.getValue("state") as Boolean
                setNotificationState(state)
                result.success(true)
            }
            "notificationState" -> {
                result.success(isNotificationEnabled())
            }
            "startListener" -> {
                // Overwrites the activity intent's action with the click action and then runs it
                // through onNewIntent, so the intent the activity holds is handled like a tapped
                // notification. After that, the event with id 1 is dispatched with shell args
                // built from the same intent.
                activity.intent.action = OnMessageReceived.clickAction()
                onNewIntent(activity.intent)
                EngineEvents.dispatcher.dispatch(1L, FlutterShellArgs.fromIntent(activity.intent))
                val args = call.arguments as Map<String, Any>
                // Expects a nested map under "android_settings" with "icon" and "resource"
                // entries.
                val iconConfig = args.getValue("android_settings") as Map<String, Any>
                NotificationStore.instance.setIcons(iconConfig.getValue("icon").toString(), iconConfig.getValue("resource").toString())
                result.success(true)
            }
            "deleteToken" -> {
                deleteToken()
                result.success(true)
            }
            "getToken" -> {
                // Answers the call asynchronously once the token task completes, either with the
                // token or with the error code "MyFirebaseMessaging".
                OnMessageReceived.service().fetchToken().addOnCompleteListener { task ->
                    run {
                        if (!task.isSuccessful) {
                            Log.d("MyFirebaseMessaging", "Fetching FCM registration token failed " + task.exception)
                            result.error("MyFirebaseMessaging", "Fetching FCM registration token failed", null)
                            return@run
                        }

                        // Get new FCM registration token
                        val token = task.result
                        result.success(token)
                    }
                }

            }
            "getPlatformVersion" -> {
                // Answers at once with the version string; the token fetched afterwards is only
                // logged and never sent to Dart.
                result.success("FcmPlugin " + Build.VERSION.RELEASE)
                OnMessageReceived.service().fetchToken().addOnCompleteListener { task ->
                    run {
                        if (!task.isSuccessful) {
                            Log.d("MyFirebaseMessaging", "Fetching FCM registration token failed " + task.exception)
                            return@run
                        }
                        val token = task.result
                        Log.d(OnMessageReceived.logTag(), "token : $token")
                    }
                }
            }
            else -> result.notImplemented()
        }
    }
    /**
     * A positive number is subtracted from the stored count, and zero or a negative number resets
     * it. For example, a stored 5 with number 2 becomes 3, while number 0 gives 0. The stored
     * value is then pushed to the launcher badge.
     */
    fun decrementBadge(number: Int) {
        if (number > 0) {
            NotificationStore.instance.setBadge(NotificationStore.instance.getBadge() - number)
        } else {
            NotificationStore.instance.setBadge(0)
        }
        BadgeUpdater.update(AppContext.getContext(), NotificationStore.instance.getBadge())
    }
    private fun deleteToken() {
        FirebaseMessaging.getInstance().deleteToken()
    }

    fun setNotificationState(state: Boolean) {
        // Nothing is saved if no context has been set.
        val prefs: SharedPreferences? = AppContext.getContext()?.getSharedPreferences(
            OnMessageReceived.prefsName(), Context.MODE_PRIVATE)
        prefs?.edit()?.putBoolean("notification_state", state)?.apply()
    }

    fun isNotificationEnabled(): Boolean {
        val prefs: SharedPreferences? = AppContext.getContext()?.getSharedPreferences(
            OnMessageReceived.prefsName(), Context.MODE_PRIVATE)
        // Defaults to true when no state has been saved yet.
        val state = prefs?.getBoolean("notification_state", true)
        // Throws a NullPointerException if no context has been set, because prefs is then null.
        return state!!
    }
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity;
        binding.addOnNewIntentListener(this)
        // Sets the context that the badge and preference calls rely on, so those calls need this
        // step to run first.
        AppContext.setContext(binding.activity.applicationContext)
    }

    /**
     * Registers the intent listener again and replaces the stored activity; the shared context set
     * on first attach is kept.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        binding.addOnNewIntentListener(this)
        activity = binding.activity;
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }
}
