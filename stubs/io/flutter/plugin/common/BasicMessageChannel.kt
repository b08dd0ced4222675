// Stand-in for Flutter's Android embedding (no registry here serves it): a named channel whose
// messages and replies go through a codec.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    /** Each message is decoded for [handler], and its reply encoded back to the sender. */
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            // An exception from the handler escapes here, while Flutter logs it and replies null.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMessage(codec.decodeMessage(message)) { value -> reply.reply(codec.encodeMessage(value)) }
            }
        })
    }
}
