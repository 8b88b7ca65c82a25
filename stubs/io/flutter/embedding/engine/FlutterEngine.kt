// Stand-in for Flutter's engine, the host (not to be had here): it attaches a plugin to an Activity,
// carries Dart's calls to it and their replies, records its calls to Dart and hands it new intents.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Flutter's FlutterEngine is built from a Context and is neither a BinaryMessenger nor an
 * ActivityPluginBinding. Here one object plays all three.
 */
class FlutterEngine(override val activity: Activity) : BinaryMessenger, ActivityPluginBinding {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val listeners = ArrayList<PluginRegistry.NewIntentListener>()
    val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, this)
    val toDart = ArrayList<MethodCall>()

    fun attach(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(binding)
        (plugin as ActivityAware).onAttachedToActivity(this)
    }

    /** The reply: a value, an Error, a NotImplementedError, or null while none came. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Error("$errorCode: $errorMessage") }
            override fun notImplemented() { reply = NotImplementedError() }
        }
        try {
            handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        } catch (e: Exception) {
            result.error("error", e.toString(), null)
        }
        return reply
    }

    fun newIntent(intent: Intent) = listeners.forEach { it.onNewIntent(intent) }

    override fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) { handlers[channel] = handler }

    /**
     * This stub only records the call in toDart, while Flutter encodes it and delivers it to Dart.
     */
    override fun send(channel: String, call: MethodCall) { toDart += call }

    override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) { listeners += listener }
}

class FlutterShellArgs(val intent: Intent) {
    companion object {
        fun fromIntent(intent: Intent) = FlutterShellArgs(intent)
    }
}
