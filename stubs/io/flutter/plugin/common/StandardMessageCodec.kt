// Stand-in for Flutter's Android embedding (no registry here serves it): a binary encoding of null,
// Boolean, Int, Long, Float and Double, String, List and Map. Its type bytes stay below 128, which
// leaves the higher ones to subclasses.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * Bytes left after the value are ignored here, while Flutter rejects them as corrupted.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL.toInt())
            true -> stream.write(TRUE.toInt())
            false -> stream.write(FALSE.toInt())
            is Int -> writeNumber(stream, INT, 4, value.toLong())
            is Long -> writeNumber(stream, LONG, 8, value)
            is Float, is Double -> writeNumber(stream, DOUBLE, 8, (value as Number).toDouble().toRawBits())
            is String -> value.toByteArray().let {
                // Sizes always take four bytes here, while Flutter's codec packs sizes under 254
                // into one byte, so the two encodings differ.
                writeNumber(stream, STRING, 4, it.size.toLong())
                stream.write(it)
            }
            is List<*> -> {
                writeNumber(stream, LIST, 4, value.size.toLong())
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                writeNumber(stream, MAP, 4, value.size.toLong())
                value.forEach { (key, item) -> writeValue(stream, key); writeValue(stream, item) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> ByteArray(buffer.getInt()).also { buffer.get(it) }.decodeToString()
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        MAP -> (1..buffer.getInt()).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    /** The type byte, then the low [size] bytes of [bits], least significant first. */
    private fun writeNumber(stream: ByteArrayOutputStream, type: Byte, size: Int, bits: Long) {
        stream.write(type.toInt())
        for (i in 0 until size) stream.write((bits shr (8 * i)).toInt())
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL: Byte = 0
        private const val TRUE: Byte = 1
        private const val FALSE: Byte = 2
        private const val INT: Byte = 3
        private const val LONG: Byte = 4
        private const val DOUBLE: Byte = 6
        private const val STRING: Byte = 7
        private const val LIST: Byte = 12
        private const val MAP: Byte = 13
    }
}
