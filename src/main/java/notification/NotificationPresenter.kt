/*
 * Posts a system notification whose tap opens the launcher activity with the click action and any
 * payload. AppContext must be set and a launcher activity must exist, or a !! throws. The small
 * icon is looked up from NotificationStore's name and resource type. When those are unset or not
 * found, the app's own icon is used.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.notification.fcm.receiver.OnMessageReceived
import utils.AppContext
import utils.NotificationStore

class NotificationPresenter {
    fun show(title: String, body: String, payload: String?) {
        val context = AppContext.getContext()!!
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val store = NotificationStore.instance
        // getIdentifier gives 0 for an unknown name: "ic_launcher" with "mipmap" finds the app's
        // mipmap, and "android:drawable/ic_dialog_info" names its own package.
        val icon = store.icon?.let { context.resources.getIdentifier(it, store.resource, context.packageName) } ?: 0
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .setAction(OnMessageReceived.clickAction())
        if (payload != null) intent.putExtra("flutter_notification", payload)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("fcm", "FCM", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, "fcm")
        } else Notification.Builder(context)
        // The shared counter is incremented first, so ids run 1, 2, 3 and each PendingIntent gets
        // its own request code. Intents that differ only in extras would otherwise share one
        // immutable PendingIntent and keep the first payload.
        manager.notify(++id, builder.setContentTitle(title).setContentText(body).setAutoCancel(true)
            .setSmallIcon(if (icon != 0) icon else context.applicationInfo.icon)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE)).build())
    }

    companion object {
        private var id = 0
    }
}
