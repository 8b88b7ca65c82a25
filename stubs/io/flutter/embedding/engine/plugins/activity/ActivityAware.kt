// Stand-in for Flutter's engine (not to be had here): the activity interfaces.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * This binding offers only the activity and new-intent listeners; Flutter's also adds result and
 * permission listeners and removal.
 */
interface ActivityPluginBinding {
    val activity: Activity
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
