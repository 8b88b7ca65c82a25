/*
 * Handles each push message: it records the application context for the helpers, saves the data
 * map as JSON under "data" in the shared prefs, and broadcasts receiverAction within this package.
 * A notification is shown only when the message has one and "notification_state" is not false. The
 * companion holds the names the plugin, store and presenter share.
 */
package com.notification.fcm.receiver

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import notification.NotificationPresenter
import org.json.JSONObject
import utils.AppContext

class OnMessageReceived : FirebaseMessagingService() {
    fun fetchToken() = FirebaseMessaging.getInstance().token

    override fun onMessageReceived(message: RemoteMessage) {
        AppContext.setContext(applicationContext)
        val prefs = getSharedPreferences(prefsName(), MODE_PRIVATE)
        prefs.edit().putString("data", JSONObject(message.data).toString()).apply()
        // The data is put before the broadcast, and apply updates the in-memory prefs at once, so
        // a receiver reading "data" sees this message.
        sendBroadcast(Intent(receiverAction()).setPackage(packageName))
        val notification = message.notification
        if (notification != null && prefs.getBoolean("notification_state", true)) {
            NotificationPresenter().show(notification.title.orEmpty(), notification.body.orEmpty(), message.data["flutter_notification"])
        }
    }

    companion object {
        fun receiverAction() = "fcm.plugin.MESSAGE"
        fun clickAction() = "FLUTTER_NOTIFICATION_CLICK"
        fun prefsName() = "fcm_plugin"
        fun logTag() = "FcmPlugin"
        fun service() = OnMessageReceived()
    }
}
