// Stand-in for Flutter's Android embedding (no registry here serves it): turns messages into bytes
// and back.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}
