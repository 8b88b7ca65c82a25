/*
 * Tests FcmPlugin through FlutterEngine's channel. Each test gets a fresh activity and engine with
 * the plugin attached. It checks the reply to a Dart call and what was broadcast, posted, stored
 * or sent to Dart. receive() delivers a push message to the real service and drains the looper.
 * posted and badges reread the shadows on each use.
 */
package fcm.plugin

import android.app.*
import android.content.*
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.notification.fcm.receiver.OnMessageReceived
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import utils.AppContext

@RunWith(RobolectricTestRunner::class)
class FcmPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application
    private val engine = FlutterEngine(activity)
    private val plugin = FcmPlugin()
    private val prefs = app.getSharedPreferences(OnMessageReceived.prefsName(), Context.MODE_PRIVATE)
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Keeps only badge broadcasts, dropping the service's message broadcast.
     */
    private val badges get() = shadowOf(app).broadcastIntents.filter { it.hasExtra("badge_count") }

    init {
        // Registering a launcher lets badge broadcasts name a class and lets notifications get a
        // tap intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(app, Activity::class.java), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        engine.attach(plugin)
    }

    private fun call(method: String, args: Any? = null) = engine.call("fcm", method, args)

    private fun receive() {
        Robolectric.buildService(OnMessageReceived::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("flutter_notification" to "p"), RemoteMessage.Notification("T", "B")))
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun attachAnswersUntilDetached() {
        // Attaching stores the application context from the binding, not the activity.
        assertSame(app, AppContext.getContext())
        assertEquals(true, call("notificationState"))
        // Detaching removes the channel handler, so the engine falls back to notImplemented.
        plugin.onDetachedFromEngine(engine.binding)
        assertTrue(call("notificationState") is NotImplementedError)
    }

    @Test
    fun setBadge() {
        assertEquals(true, call("set_badge", mapOf("number" to 5)))
        assertEquals(5, badges.last().getIntExtra("badge_count", -1))
        // Activity is the only launcher registered, so its name is the class sent.
        assertEquals(Activity::class.java.name, badges.last().getStringExtra("badge_count_class_name"))
    }

    @Test
    fun clearBadgeLowersCountOrClears() {
        call("set_badge", mapOf("number" to 5))
        // Clearing 2 from a badge of 5 gives 3.
        assertEquals(true, call("clear_badge", mapOf("number" to 2)))
        assertEquals(3, badges.last().getIntExtra("badge_count", -1))
        // Clearing with 0 sets the stored badge to 0 rather than leaving 5 or 3.
        call("clear_badge", mapOf("number" to 0))
        assertEquals(0, prefs.getInt("badge", -1))
    }

    @Test
    fun topics() {
        assertEquals(true, call("subscribeToTopic", mapOf("topic" to "news")))
        assertTrue("news" in FirebaseMessaging.getInstance().topics)
        assertEquals(true, call("unsubscribeFromTopic", mapOf("topic" to "news")))
        assertFalse("news" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun showNotification() {
        assertEquals(true, call("show_notification", mapOf("title" to "T", "body" to "B")))
        assertEquals("B", posted.single().extras.getString("android.text"))
    }

    @Test
    fun notificationsOffPostNoneButMessagesArrive() {
        // The switch is stored as "notification_state", which OnMessageReceived reads before
        // posting.
        assertEquals(true, call("enable_notifications", mapOf("state" to false)))
        assertEquals(false, call("notificationState"))
        receive()
        // Turning notifications off still lets the message broadcast reach Dart as on_message.
        assertEquals("on_message", engine.toDart.single().method)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun startListenerSendsLaunchPayloadAndSetsIcon() {
        // startListener reads the payload from the activity's intent and sends it to Dart, so the
        // intent must be set first.
        activity.intent = Intent().putExtra("flutter_notification", "launch")
        val settings = mapOf("icon" to "android:drawable/ic_dialog_info", "resource" to "drawable")
        assertEquals(true, call("startListener", mapOf("android_settings" to settings)))
        assertEquals("launch", engine.toDart.single().arguments)
        call("show_notification", mapOf("title" to "T", "body" to "B"))
        // The icon and resource from android_settings are stored and used by the next
        // notification.
        assertEquals(android.R.drawable.ic_dialog_info, posted.single().smallIcon.resId)
    }

    @Test
    fun tokenIsNewAfterDelete() {
        val token = call("getToken")
        // The token is kept between calls until deleteToken clears it.
        assertEquals(token, call("getToken"))
        assertEquals(true, call("deleteToken"))
        assertNotEquals(token, call("getToken"))
    }

    @Test
    fun platformVersionLogsToken() {
        // The reply is "FcmPlugin " followed by the Android release.
        assertEquals("FcmPlugin " + Build.VERSION.RELEASE, call("getPlatformVersion"))
        val token = call("getToken")
        // getToken logs "token : " and the token under the plugin's log tag.
        assertTrue(ShadowLog.getLogsForTag(OnMessageReceived.logTag()).any { it.msg == "token : $token" })
    }

    @Test
    fun unknownCallIsNotImplemented() {
        assertTrue(call("nothing") is NotImplementedError)
    }

    @Test
    fun messageIsSavedSentAndPosted() {
        // This second engine is attached only to the engine, not to an activity, yet it still
        // receives the broadcast message.
        val background = FlutterEngine(activity).apply { FcmPlugin().onAttachedToEngine(binding) }
        receive()
        // The data map arrives in Dart as the JSON string the service built.
        assertEquals("{\"flutter_notification\":\"p\"}", engine.toDart.single().arguments)
        // The background engine is sent the same string the service saved under "data".
        assertEquals(background.toDart.single().arguments, prefs.getString("data", null))
        assertEquals("T", posted.single().extras.getString("android.title"))
    }

    @Test
    fun tappedNotificationReachesDart() {
        receive()
        // The content intent reaches the plugin's new-intent listener, which sends the payload as
        // on_click_notification.
        engine.newIntent(shadowOf(posted.single().contentIntent).savedIntent)
        assertEquals("p", engine.toDart.last().arguments)
        assertEquals("on_click_notification", engine.toDart.last().method)
    }

    @Test
    fun badCallIsAnErrorAndChangesNothing() {
        // Without "number", the call ends in an Error reply, and no badge is broadcast.
        assertTrue(call("set_badge", mapOf<String, Any>()) is Error)
        assertTrue(badges.isEmpty())
    }
}
