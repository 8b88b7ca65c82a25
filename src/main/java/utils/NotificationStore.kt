/*
 * A single shared instance keeps the icon name and resource type that NotificationPresenter
 * resolves. It also reads and writes the badge in the same prefs file that OnMessageReceived uses.
 * While AppContext is unset, getBadge gives 0 and setBadge drops the count.
 */
package utils

import android.content.Context
import android.os.Bundle
import com.notification.fcm.receiver.OnMessageReceived

class NotificationStore {
    var icon: String? = null
    var resource: String? = null

    /**
     * Maps every key to its value; an empty bundle gives an empty map.
     */
    fun convert(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }

    fun setIcons(icon: String, resource: String) {
        this.icon = icon
        this.resource = resource
    }

    fun getBadge() = prefs()?.getInt("badge", 0) ?: 0

    fun setBadge(count: Int) {
        prefs()?.edit()?.putInt("badge", count)?.apply()
    }

    private fun prefs() = AppContext.getContext()?.getSharedPreferences(OnMessageReceived.prefsName(), Context.MODE_PRIVATE)

    companion object {
        val instance = NotificationStore()
    }
}
