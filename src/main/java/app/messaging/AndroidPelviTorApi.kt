/*
 * Connects Dart calls to a native AndroidPelviTorApi implementation over Flutter's binary
 * messenger. setUp registers one BasicMessageChannel per interface method, named by a shared
 * prefix plus the method name and all using the same codec. Each handler reads arguments from the
 * decoded message list, calls the matching api method, and replies with a one-element list holding
 * the result, or null when there is none. A Throwable from the api call becomes the three-element
 * wrapError list instead, so the two reply shapes differ in length. Calling setUp with a null api
 * clears all these handlers.
 */
package app.messaging

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/** The error reply: the exception's class name, its message, and details with its cause and stack trace. */
private fun wrapError(exception: Throwable): List<Any?> = listOf(
  exception.javaClass.simpleName,
  exception.message,
  "Cause: ${exception.cause}, Stacktrace: ${exception.stackTraceToString()}"
)

/** Interface that represents a handler of messages from Flutter. */
interface AndroidPelviTorApi {
  fun initialize()
  // Its Long result travels back as the only element of the reply list.
  fun createTexturePlayer(): Long
  fun open(data: OpenMessage)
  fun play()
  fun pause()
  fun seek(position: Long)
  fun setPlaybackSpeed(speed: Double)
  fun setVolume(volume: Double)
  // The returned list is sent whole as the reply's single element, so it must be encodable by the
  // codec.
  fun getAudioTracks(): List<PigeonTrack>
  fun getSubtitlesTracks(): List<PigeonTrack>
  fun setAudioTrack(id: String)
  fun setSubtitlesTrack(id: String)
  fun isPictureInPictureSupported(): Boolean
  fun isPictureInPictureActive(): Boolean
  fun startPictureInPicture()
  fun stopPictureInPicture()
  fun dispose()

  // Holds no instance state, so setUp can be called again to replace or clear handlers, since
  // setting a handler on a channel name replaces the previous one.
  companion object {
    /** The codec used by AndroidPelviTorApi. */
    val codec: io.flutter.plugin.common.MessageCodec<Any?> by lazy {
      // Resolved on first access and shared by every channel below; handlers cast decoded
      // arguments straight to OpenMessage, Long, Double and String, so this codec must decode to
      // those types.
      MessageCodec
    }
    /** Sets up an instance of `AndroidPelviTorApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: AndroidPelviTorApi?) {
      // Each run block builds one channel and either installs or clears its handler; the blocks
      // are independent, so their order does not matter.
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.initialize",
          codec
        )
        // The else branch clears any handler an earlier setUp left on this channel name.
        if (api != null) {
          // The incoming message is ignored because initialize takes no arguments.
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.initialize()
              // A single null marks success for a method with no return value; the error reply has
              // three elements, so the two cannot be confused.
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              // Catching Throwable rather than only Exception means errors thrown by the api are
              // also returned as a reply rather than escaping the handler.
              wrapped = wrapError(exception)
            }

            // Reached on both the success and the failure path, so the Dart caller always gets
            // exactly one reply once the api call has run.
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.dispose",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.dispose()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.createTexturePlayer",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // The returned Long is wrapped as the sole element; if createTexturePlayer throws,
              // the catch replaces it with the error list.
              wrapped = listOf<Any?>(api.createTexturePlayer())
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.open",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val dataArg = args[0] as OpenMessage
            var wrapped: List<Any?>
            try {
              api.open(dataArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.play",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.play()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.pause",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.pause()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.seek",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The position may arrive as Int or Long; an Int is widened, e.g. 5000 becomes 5000L,
            // while any other type, or null, fails the cast outside the try.
            val position = args[0].let { if (it is Int) it.toLong() else it as Long }
            var wrapped: List<Any?>
            try {
              api.seek(position)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.setPlaybackSpeed",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Only a Double passes this cast; a whole number decoded as Int or Long would throw
            // here rather than reach setPlaybackSpeed.
            val speed = args[0] as Double
            var wrapped: List<Any?>
            try {
              api.setPlaybackSpeed(speed)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.setVolume",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Passed on with no range check, so any limits on the volume are up to setVolume.
            val volume = args[0] as Double
            var wrapped: List<Any?>
            try {
              api.setVolume(volume)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.getAudioTracks",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // The track list is nested as one element, e.g. two tracks reply as a list holding
              // one list of two PigeonTrack values; an empty result replies as a list holding an
              // empty list.
              wrapped = listOf<Any?>(api.getAudioTracks())
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.getSubtitlesTracks",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              wrapped = listOf<Any?>(api.getSubtitlesTracks())
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.setAudioTrack",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The id string goes to the api unchanged; an empty string gets no special handling
            // here.
            val id = args[0] as String
            var wrapped: List<Any?>
            try {
              api.setAudioTrack(id)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.setSubtitlesTrack",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Same argument handling as setAudioTrack: a non-String first element throws before
            // the try.
            val id = args[0] as String
            var wrapped: List<Any?>
            try {
              api.setSubtitlesTrack(id)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.isPictureInPictureSupported",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // The Boolean is wrapped like any other return value, so the reply for a false
              // result is a one-element list holding false, not an empty list.
              wrapped = listOf<Any?>(api.isPictureInPictureSupported())
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.isPictureInPictureActive",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              wrapped = listOf<Any?>(api.isPictureInPictureActive())
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.startPictureInPicture",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // Returns only after startPictureInPicture itself returns.
              api.startPictureInPicture()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(
          binaryMessenger,
          "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.stopPictureInPicture",
          codec
        )
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // Like startPictureInPicture, success is signalled by the single-null reply.
              api.stopPictureInPicture()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }

            reply.reply(wrapped)
          }
        } else {
          // With a null api this is the last channel cleared, after which none of the channels set
          // up in this method has a handler.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
