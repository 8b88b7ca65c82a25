// Stand-in for Firebase's messaging client (it needs Google Play services and the FCM servers, not to be
// had here): the device's token, made when first asked for, and its topics.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging {
    private var currentToken: String? = null
    val topics = HashSet<String>()
    val token get() = Task(currentToken ?: UUID.randomUUID().toString().also { currentToken = it })

    fun deleteToken() { currentToken = null }

    /**
     * This stub returns whether the set changed, where Firebase returns a Task that completes
     * after the server call.
     */
    fun subscribeToTopic(topic: String) = topics.add(topic)

    fun unsubscribeFromTopic(topic: String) = topics.remove(topic)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
