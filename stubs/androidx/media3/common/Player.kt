// Stand-in for androidx.media3 (a media player, not rebuilt here): what a player tells its
// listeners, and the values they carry.
package androidx.media3.common

import androidx.media3.common.text.CueGroup

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onTracksChanged(tracks: Tracks) {}

        fun onVideoSizeChanged(videoSize: VideoSize) {}

        fun onCues(cueGroup: CueGroup) {}

        fun onMetadata(metadata: Metadata) {}

        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_DECODING_FAILED = 4003
    }
}

/**
 * Keeps only a speed, where media3's PlaybackParameters also carries a pitch.
 */
class PlaybackParameters(val speed: Float) {
    fun withSpeed(speed: Float) = PlaybackParameters(speed)
}

class VideoSize

class Metadata
