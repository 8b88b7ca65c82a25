package fcm.plugin

import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Method call handler that ignores every call it receives.
 */
class NullMethodHandler : MethodChannel.MethodCallHandler {
    private val handled = AtomicBoolean(false)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * Accepts an engine event and discards it; shellArgs may be null.
     */
    fun onEngineEvent(eventId: Long, shellArgs: FlutterShellArgs?) {
    }
}
