/*
 * Wraps one ExoPlayer for a Flutter plugin and reports its state to Dart through one event
 * channel. The constructor builds the HTTP data source, the track selector, the player and a media
 * session, then registers this class as the player's listener and starts a 100 ms position poll on
 * the main looper. Listener callbacks and the poll turn player state into maps with an "event"
 * key. Track ids built by the track-list helpers are the ids that selectAudioTrack and
 * selectSubtitleTrack accept. Picture-in-picture calls do nothing until the activity future
 * completes, and dispose must be called last because it releases the player.
 */
package pelvitor

import app.messaging.OpenMessage
import app.messaging.PigeonTrack
import app.messaging.TrackType
import pelvitor.events.EventSink

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Rational

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.session.MediaSession

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

import java.util.concurrent.CompletableFuture

abstract class PlayerPluginBase(
    private val context: Context,
    binaryMessenger: BinaryMessenger,
    activityFuture: CompletableFuture<Activity>
) : Player.Listener {
    /**
     * Every map sent by this class goes out on this single stream, told apart by its "event"
     * value.
     */
    private val eventChannel: EventChannel = EventChannel(binaryMessenger, "app.zeniptv.plugins.pelvitor/events")
    /**
     * Holds the Dart-side sink only while a listener is attached; onListen sets it and onCancel
     * clears it to null.
     */
    private val eventSink: EventSink = EventSink()

    private val trackSelector: TrackSelector
    private val player: ExoPlayer
    private var mediaSession: MediaSession?
    private var activity: Activity? = null
    private var handler: Handler? = null

    init {
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink.setSink(events)
            }

            override fun onCancel(arguments: Any?) {
                eventSink.setSink(null)
            }
        })

        // PREFER puts extension decoders ahead of the platform decoders when both can handle a
        // format.
        val renderersFactory = DefaultRenderersFactory(this.context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        val sourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("IPTVSmartersPro")
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(this.context, sourceFactory))

        // Asks for "fra" as the preferred subtitle language, so that text track wins automatic
        // selection when the stream has one.
        trackSelector = DefaultTrackSelector(this.context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredTextLanguage("fra")
            )
        }

        player = ExoPlayer.Builder(this.context, renderersFactory, mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .build()

        mediaSession = MediaSession.Builder(this.context, player).build()

        // The true flag lets the player manage audio focus itself, pausing or ducking when another
        // app takes focus.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true
        )

        // The activity stays null until this future completes, so every picture-in-picture check
        // returns false before then.
        activityFuture.thenAccept {
            setActivityAndUpdatePip(it)
        }

        attachListeners()
    }

    /**
     * Automatic entry is turned on as soon as the activity is known, so leaving the app can switch
     * playback to picture-in-picture without an explicit call.
     */
    private fun setActivityAndUpdatePip(activity: Activity) {
        this.activity = activity
        if (isPictureInPictureSupported()) {
            this.activity!!.setPictureInPictureParams(buildPictureInPictureParams(true))
        }
    }

    /**
     * Flattens the audio and text groups into one list, one entry per track inside each group, so
     * a group with three renditions yields three entries.
     */
    private fun buildTrackList(tracks: Tracks): List<PigeonTrack> {
        val trackList = mutableListOf<PigeonTrack>()
        
        for (group in tracks.getGroups()) {
            if (group.type == C.TRACK_TYPE_AUDIO || group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val isSelected = group.isTrackSelected(i)
                    val isSupported = group.isTrackSupported(i)
                    val format = group.getTrackFormat(i)

                    // Skip tracks with null id
                    if (format.id == null) {
                        Log.d("PelviTorPlugin", "Skipping track with null id. Type: ${group.type}, index: $i")
                        continue
                    }

                    val trackType = when (group.type) {
                        C.TRACK_TYPE_AUDIO -> TrackType.AUDIO
                        C.TRACK_TYPE_TEXT -> TrackType.SUBTITLES
                        else -> continue
                    }

                    // For example, a supported track with mime type audio/mp4a-latm, 48000 Hz and
                    // 2 channels gets "audio/mp4a-latm - 48000Hz - 2 channels"; a null mime type
                    // is dropped by filterNotNull.
                    val details = mutableListOf<String?>()
                    details.add(format.sampleMimeType)
                    if (format.sampleRate != Format.NO_VALUE) details.add("${format.sampleRate}Hz")
                    if (format.channelCount != Format.NO_VALUE) details.add("${format.channelCount} channels")
                    if (!isSupported) {
                        details.add("(Not supported)")
                    }

                    trackList.add(
                        PigeonTrack(
                            id = format.id!!,
                            type = trackType,
                            isSelected = isSelected,
                            language = format.language ?: "Unknown",
                            extra = details.filterNotNull().joinToString(" - ")
                        )
                    )
                }
            }
        }
        return trackList
    }

    fun isInPictureInPictureMode(): Boolean {
        if (isPictureInPictureSupported()
            && activity?.isInPictureInPictureMode == true
        ) return true
        return false
    }

    fun isPictureInPictureSupported(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activity = activity
            // The second check returns false on any device that reports the leanback feature.
            if (activity != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                val isLeanbackDevice = (activity.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_LEANBACK
                ))
                if (!isLeanbackDevice) {
                    return true
                }
            }
        }
        return false
    }

    private fun attachListeners() {
        player.addListener(this)
        startPositionUpdates()
    }

    private fun sendTimeUpdate() {
        // The poll keeps rescheduling while paused; this return only stops the event from being
        // sent.
        if (!player.isPlaying) return // Don't send updates if player is paused or stopped

        eventSink.send(
            mapOf(
                "event" to "time_changed",
                "position" to player.currentPosition,
                "duration" to player.duration,
                "speed" to player.playbackParameters.speed
            )
        )
    }

    /**
     * Replaces whatever item was loaded before; position and state events for the new item arrive
     * through the listener callbacks.
     */
    fun loadMedia(openMessage: OpenMessage) {
        val metadata = MediaMetadata.Builder()
            .setTitle(openMessage.title)
            .setSubtitle(openMessage.subtitle)
            .setArtworkUri(openMessage.coverUrl?.let { Uri.parse(it) })
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(openMessage.sourceUrl))
            .setMediaMetadata(metadata)
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        if (openMessage.autoPlay) {
            player.play()
        }
    }

    fun pausePlayback() {
        if (player.isPlaying) player.pause()
    }

    fun startPlayback() {
        if (!player.isPlaying) player.play()
    }

    fun seekTo(position: Long) {
        // Seeks are ignored when the current item reports it cannot seek, with no error event.
        if (player.isCurrentMediaItemSeekable) player.seekTo(position)
    }

    fun selectAudioTrack(trackId: String) {
        selectTrack(C.TRACK_TYPE_AUDIO, trackId)
    }

    fun setSpeed(speed: Double) {
        // Only the speed changes; withSpeed keeps the current pitch.
        player.setPlaybackParameters(player.playbackParameters.withSpeed(speed.toFloat()))
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Each PigeonTrack goes through toList so the event map holds only plain lists; the
        // subtitle list starts with the "Off" entry added by getSubtitleTracks.
        eventSink.send(
            mapOf(
                "event" to "tracks_changed",
                "audio_tracks" to getAudioTracks(tracks).map { it.toList() },
                "subtitles_tracks" to getSubtitleTracks(tracks).map { it.toList() }
            )
        )
    }

    fun selectSubtitleTrack(trackId: String) {
        selectTrack(C.TRACK_TYPE_TEXT, trackId)
    }

    /**
     * Applies an override to the first group of the given type that contains the id. Any override
     * already set for that type is replaced, because setOverrideForType keeps one override per
     * type.
     */
    private fun selectTrack(trackType: Int, trackId: String) {
        val currentTracks = player.currentTracks

        for (group in currentTracks.getGroups()) {
            if (group.type != trackType) {
                continue
            }

            val trackIndices = mutableListOf<Int>()
            // The id "-1" comes from the "Off" entry; it skips matching, so the override gets an
            // empty index list, which selects no track of that type.
            if (trackId != "-1") {
                for (i in 0 until group.length) {
                    if (group.getTrackFormat(i).id == trackId) {
                        trackIndices.add(i)
                    }
                }
                // A group without the id is skipped, so an unknown id leaves the selection
                // unchanged.
                if (trackIndices.isEmpty()) {
                    continue
                }
            }

            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(
                    TrackSelectionOverride(
                        group.mediaTrackGroup,
                        trackIndices
                    )
                )
                .build()

            // Only one group is overridden per call, even if a later group also contains the id.
            break
        }
    }

    fun setVolume(value: Double) {
        player.volume = value.toFloat()
    }

    fun enterPictureInPicture() {
        if (isPictureInPictureSupported()) {
            activity!!.enterPictureInPictureMode(buildPictureInPictureParams(true))
        }
    }

    private fun startPositionUpdates() {
        // Remove any existing callbacks to prevent multiple runnables
        handler?.removeCallbacksAndMessages(null)
        // Removing callbacks on the old handler first keeps one polling loop alive even if this is
        // called twice.
        handler = Handler(context.mainLooper)
        
        val positionUpdateRunnable = object : Runnable {
            override fun run() {
                // The next run is posted through the handler field, so after stopPositionUpdates
                // sets it to null a run already in progress schedules nothing further.
                sendTimeUpdate()
                // Schedule next update
                handler?.postDelayed(this, 100) // 100ms interval
            }
        }
        
        // Start the updates
        handler!!.post(positionUpdateRunnable)
    }

    fun moveToBackground() {
        if (isPictureInPictureSupported()) {
            activity!!.moveTaskToBack(false)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> eventSink.send(mapOf("event" to "buffering"))

            // READY can be reached again after every buffering phase, so media_loaded may be sent
            // more than once per item; the video fields are null when there is no video format.
            Player.STATE_READY -> {
                val format = player.videoFormat
                eventSink.send(
                    mapOf(
                        "event" to "media_loaded",
                        "duration" to player.duration,
                        "width" to format?.width,
                        "height" to format?.height,
                        "frame_rate" to format?.frameRate,
                        "mime_type" to format?.sampleMimeType,
                        "codec" to format?.codecs
                    )
                )
            }

            Player.STATE_ENDED -> {
                eventSink.send(mapOf("event" to "completed"))
            }

            else -> {}
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
    }

    /**
     * With autoEnter true, from Android 12 on the activity enters picture-in-picture by itself
     * when the user leaves it.
     */
    private fun buildPictureInPictureParams(autoEnter: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
        }
        getVideoAspectRatio()?.let {
            // The ratio is set only between 1/2.39 (about 0.4184) and 2.39; outside that range it
            // stays unset, so the system picks its own shape.
            if (it.toDouble() in 0.4184101..2.39) builder.setAspectRatio(it)
        }

        return builder.build()
    }

    override fun onCues(cueGroup: CueGroup) {
        // A cue without text (a bitmap cue) sends no text.
        val texts = cueGroup.cues.mapNotNull { it.text?.toString() }
        // An empty cue group sends an empty list, which clears the current subtitle text on the
        // Dart side.
        eventSink.send(mapOf("event" to "subtitles_update", "texts" to texts))
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            eventSink.send(mapOf("event" to "playing"))
        } else {
            eventSink.send(mapOf("event" to "paused"))
        }
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PelviTorPlugin", "Error code: ${error.errorCode}, message: ${error.message}")
        Log.e("PelviTorPlugin", "StackTrace: ${error.stackTraceToString()}")
        // A decoding failure whose message reports that the format exceeds device capabilities
        // gets a short codec message; every other error takes the generic path below.
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
            && (error.message ?: "").contains("format_supported=NO_EXCEEDS_CAPABILITIES")
        ) {
            // Takes the text after the first "format=", splits it on commas and joins the fourth
            // and fifth fields, so fields "a,b,c,d,e" give "d, e".
            val formatFields = (error.message ?: "").split("format=")[1].split(",")
            val unsupportedFormat =
                formatFields[3] +
                        ", " +
                        formatFields[4]
            eventSink.send(
                mapOf(
                    "event" to "error",
                    "code" to error.errorCode,
                    "message" to ("Codec not supported: $unsupportedFormat")
                )
            )
        } else {
            var description =
                error.localizedMessage ?: error.message ?: "Unknown error"
            // The cause text is split on ":" and parts starting with "java." are dropped; a cause
            // message "java.io.IOException: timeout" becomes " timeout", with the leading space
            // kept.
            description += ": ${
                (error.cause?.localizedMessage ?: (error.cause?.message ?: ""))
                    .split(":").filter { err -> !err.startsWith("java.") }.joinToString(":")
            }"
            eventSink.send(
                mapOf(
                    "event" to "error",
                    "code" to error.errorCode,
                    "message" to description
                )
            )
        }
    }

    /**
     * Order matters: auto-enter is switched off while the activity is still known, polling stops
     * before the player is released so no run reads a released player, and the listener is removed
     * before release.
     */
    open fun dispose() {
        if (isPictureInPictureSupported()) {
            activity!!.setPictureInPictureParams(buildPictureInPictureParams(false))
        }
        stopPositionUpdates()
        mediaSession?.release()
        player.removeListener(this)
        player.stop()
        player.release()
    }

    fun getVideoAspectRatio(): Rational? {
        val currentFormat = player.videoFormat
        // Width and height come straight from the current video format; null when no video track
        // is selected.
        return if (currentFormat != null)
            Rational(
                currentFormat.width,
                currentFormat.height
            )
        else null
    }

    fun getAudioTrackList(): List<PigeonTrack> {
        return getAudioTracks(null)
    }

    private fun getAudioTracks(tracks: Tracks?): List<PigeonTrack> {
        val tracksToUse = tracks ?: player.currentTracks
        return buildTrackList(tracksToUse).filter { it.type == TrackType.AUDIO }
    }

    fun getPlayer(): ExoPlayer {
        return player
    }

    fun getSubtitleTrackList(): List<PigeonTrack> {
        return getSubtitleTracks(null)
    }

    private fun getSubtitleTracks(tracks: Tracks?): List<PigeonTrack> {
        val tracksToUse = tracks ?: player.currentTracks
        val subtitles = buildTrackList(tracksToUse)
            .filter { it.type == TrackType.SUBTITLES }

        // The synthetic "Off" entry with id "-1" always comes first and counts as selected when no
        // real subtitle track is selected.
        return listOf(
            PigeonTrack(
                id = "-1",
                type = TrackType.SUBTITLES,
                isSelected = subtitles.none { it.isSelected },
                language = "Off",
                extra = null
            )
        ) + subtitles
    }

    private fun stopPositionUpdates() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }
}
