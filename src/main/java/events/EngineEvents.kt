/*
 * Hands each engine event and its shell args to one NullMethodHandler, shared through the
 * companion's dispatcher.
 */
package events

import fcm.plugin.NullMethodHandler
import io.flutter.embedding.engine.FlutterShellArgs

class EngineEvents {
    private val handler = NullMethodHandler()

    fun dispatch(eventId: Long, shellArgs: FlutterShellArgs?) = handler.onEngineEvent(eventId, shellArgs)

    companion object {
        val dispatcher = EngineEvents()
    }
}
