/*
 * Drives the plugin end to end under Robolectric. Dart calls go through the fcm channel and each
 * reply is printed. A push message is then delivered to the real service and the main looper is
 * drained. The last posted notification's content intent is then handed back as a new intent, so
 * its click shows up after the earlier calls in toDart.
 */
package fcm.plugin

import android.app.*
import android.content.*
import com.google.firebase.messaging.RemoteMessage
import com.notification.fcm.receiver.OnMessageReceived
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** Starts the plugin as Flutter's engine does, in an app under Robolectric, and prints what reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a launcher activity, getLaunchIntentForPackage gives null.
        // NotificationPresenter's !! would then throw, and the badge broadcast would carry no
        // class name.
        shadowOf(activity.packageManager).addIntentFilterForActivity(ComponentName(activity, Activity::class.java),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val engine = FlutterEngine(activity)
        engine.attach(FcmPlugin())
        listOf("startListener" to mapOf("android_settings" to mapOf("icon" to "ic_launcher", "resource" to "mipmap")),
            "getToken" to null, "set_badge" to mapOf("number" to 3), "clear_badge" to mapOf("number" to 1),
            "show_notification" to mapOf("title" to "Hello", "body" to "from the plugin"),
        ).forEach { (method, args) -> println("$method -> " + engine.call("fcm", method, args)) }
        Robolectric.buildService(OnMessageReceived::class.java).create().get().onMessageReceived(
            RemoteMessage(mapOf("flutter_notification" to "order 42"), RemoteMessage.Notification("New order", "42 is ready")))
        // Robolectric queues the broadcast from onMessageReceived on the main looper, so it
        // reaches the plugin's receiver only once the looper is idled.
        shadowOf(activity.mainLooper).idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        posted.forEach { println("posted: " + it.extras.getString("android.title") + " / " + it.extras.getString("android.text")) }
        // The content intent carries the click action and the "order 42" payload, as
        // NotificationPresenter built it.
        engine.newIntent(shadowOf(posted.last().contentIntent).savedIntent)
        engine.toDart.forEach { println("to Dart: " + it.method + " " + it.arguments) }
    }
}
