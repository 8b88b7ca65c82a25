/*
 * Saves the badge count through NotificationStore, which writes only when AppContext is set. It
 * then broadcasts the count with the package and launcher class name, which is null when no
 * launcher exists. A null context skips both steps.
 */
package badge

import android.content.Context
import android.content.Intent
import utils.NotificationStore

object BadgeUpdater {
    fun update(context: Context?, count: Int) {
        context ?: return
        NotificationStore.instance.setBadge(count)
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className))
    }
}
