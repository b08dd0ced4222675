/*
 * Extends Flutter's standard message codec so OpenMessage and PigeonTrack values can cross the
 * channel. Each one is written as a one-byte tag followed by its field list, and it is read back
 * by matching the tag and rebuilding the object from that list.
 */
package app.messaging

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object MessageCodec : StandardMessageCodec() {
    private const val OPEN_MESSAGE = 128.toByte()
    private const val PIGEON_TRACK = 129.toByte()

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // A payload that is not a list decodes to null instead of throwing.
            OPEN_MESSAGE -> (readValue(buffer) as? List<*>)?.let { OpenMessage.fromList(it) }
            PIGEON_TRACK -> (readValue(buffer) as? List<*>)?.let { PigeonTrack.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is OpenMessage -> {
                stream.write(OPEN_MESSAGE.toInt())
                writeValue(stream, value.toList())
            }

            is PigeonTrack -> {
                stream.write(PIGEON_TRACK.toInt())
                writeValue(stream, value.toList())
            }

            else -> super.writeValue(stream, value)
        }
    }
}
