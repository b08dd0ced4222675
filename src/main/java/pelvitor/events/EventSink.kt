/*
 * Keeps the one Flutter sink that events go to. setSink(null) stops delivery, and later send calls
 * then do nothing until another sink is set.
 */
package pelvitor.events

import io.flutter.plugin.common.EventChannel

/** Hands each event to the current Flutter sink; with none, the event is dropped. */
class EventSink {
    private var current: EventChannel.EventSink? = null

    fun setSink(sink: EventChannel.EventSink?) {
        current = sink
    }

    fun send(event: Any?) {
        current?.success(event)
    }
}
