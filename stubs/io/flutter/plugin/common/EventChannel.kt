// Stand-in for Flutter's Android embedding (no registry here serves it): a stream of events to
// Dart. Dart sends ["listen", arguments] or ["cancel", arguments] on the channel; each event goes
// back on the same channel, encoded with the standard codec.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's sink also has error and endOfStream.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        val codec = StandardMessageCodec.INSTANCE
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMessage(message) as List<*>
                when (call[0]) {
                    "listen" -> it.onListen(call[1]) { event ->
                        messenger.send(name, codec.encodeMessage(event), null)
                    }
                    "cancel" -> it.onCancel(call[1])
                }
                reply.reply(null)
            }
        })
    }
}
