package events

import fcm.plugin.NullMethodHandler
import io.flutter.embedding.engine.FlutterShellArgs

class EngineEvents {
    private val handler = NullMethodHandler()

    fun dispatch(eventId: Long, engine: FlutterShellArgs?) = handler.onEngineEvent(eventId, engine)

    companion object {
        val dispatcher = EngineEvents()
    }
}
