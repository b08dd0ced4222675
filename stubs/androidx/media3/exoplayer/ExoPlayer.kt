// Stand-in for androidx.media3's ExoPlayer (a media player, not rebuilt here): no decoding and no
// network. It keeps what it is given and tells its listeners what it changes. The tracks and the
// video format come from the media, which it can't read: they start empty, and whoever stands for
// the media sets them.
package androidx.media3.exoplayer

import android.content.Context
import android.view.Surface
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector

class ExoPlayer private constructor(private val trackSelector: TrackSelector) : Player {
    private val listeners = mutableListOf<Player.Listener>()
    private var playWhenReady = false
    private var parameters = PlaybackParameters(1f)

    var playbackState = Player.STATE_IDLE
        private set
    var isPlaying = false
        private set
    var currentMediaItem: MediaItem? = null
        private set
    /**
     * Moves only on a seek or a new item; media3 advances it during playback.
     */
    var currentPosition = 0L
        private set
    /**
     * Always TIME_UNSET here; media3 reports the loaded media's duration.
     */
    val duration = C.TIME_UNSET
    var volume = 1f
    /** The Surface or SurfaceView that the video goes to. */
    var videoOutput: Any? = null
        private set
    var videoFormat: Format? = null
    var currentTracks = Tracks(emptyList())
        set(value) {
            field = value
            listeners.forEach { it.onTracksChanged(value) }
        }
    val playbackParameters get() = parameters
    /**
     * True only while ready; media3 asks the current timeline window whether it can seek.
     */
    val isCurrentMediaItemSeekable get() = playbackState == Player.STATE_READY

    /** An override for a type selects just its tracks in that type's groups, as a player does. */
    var trackSelectionParameters: TrackSelectionParameters
        get() = trackSelector.parameters
        set(value) {
            trackSelector.parameters = value
            currentTracks = Tracks(currentTracks.getGroups().map { group ->
                val override = value.overrides[group.type] ?: return@map group
                Tracks.Group(group.mediaTrackGroup, group.supported, BooleanArray(group.length) {
                    override.mediaTrackGroup == group.mediaTrackGroup && it in override.trackIndices
                })
            })
        }

    fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    fun setMediaItem(mediaItem: MediaItem) {
        currentMediaItem = mediaItem
        currentPosition = 0
    }

    /**
     * Reaches ready within the call, where media3 reports ready only after the media has loaded.
     */
    fun prepare() {
        if (currentMediaItem == null) return
        setState(Player.STATE_BUFFERING)
        setState(Player.STATE_READY)
    }

    fun play() {
        playWhenReady = true
        updatePlaying()
    }

    fun pause() {
        playWhenReady = false
        updatePlaying()
    }

    fun seekTo(position: Long) {
        currentPosition = position
    }

    fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        parameters = playbackParameters
    }

    /** Nothing is played out loud, so the attributes are taken and not kept. */
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}

    fun setVideoSurface(surface: Surface?) {
        videoOutput = surface
    }

    fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        videoOutput = surfaceView
    }

    fun stop() {
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        listeners.clear()
    }

    private fun setState(state: Int) {
        playbackState = state
        listeners.forEach { it.onPlaybackStateChanged(state) }
        updatePlaying()
    }

    private fun updatePlaying() {
        val playing = playWhenReady && playbackState == Player.STATE_READY
        if (playing == isPlaying) return
        isPlaying = playing
        listeners.forEach { it.onIsPlayingChanged(playing) }
    }

    /**
     * Takes the renderers and media source factories and keeps neither, where media3's player uses
     * both.
     */
    class Builder(
        private val context: Context,
        renderersFactory: DefaultRenderersFactory,
        mediaSourceFactory: DefaultMediaSourceFactory
    ) {
        private var trackSelector: TrackSelector? = null

        fun setTrackSelector(trackSelector: TrackSelector) = apply { this.trackSelector = trackSelector }

        fun build() = ExoPlayer(trackSelector ?: DefaultTrackSelector(context)).also { lastBuilt = it }
    }

    companion object {
        /** The newest player built, so that a test or an example can stand for its media. */
        var lastBuilt: ExoPlayer? = null
            private set
    }
}

/** Nothing is decoded, so the renderer mode is taken and not kept. */
class DefaultRenderersFactory(context: Context) {
    fun setExtensionRendererMode(mode: Int) = this

    companion object {
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}
