// Stand-in for Flutter's engine (not to be had here): the channel types.
package io.flutter.plugin.common

import android.content.Intent

interface BinaryMessenger {
    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall)
}

/**
 * This MethodCall holds only the method and arguments; Flutter's also has argument and hasArgument
 * lookups.
 */
class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

interface PluginRegistry {
    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
