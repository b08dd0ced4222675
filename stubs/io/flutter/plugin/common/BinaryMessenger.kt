// Stand-in for Flutter's Android embedding (no registry here serves it): the channel between the
// platform and Dart, carrying encoded messages.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface BinaryMessenger {
    /**
     * Flutter also offers a send without a reply, and task queues.
     */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}
