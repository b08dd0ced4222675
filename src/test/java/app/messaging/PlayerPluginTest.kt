/*
 * Tests the plug-in end to end under Robolectric. Each test builds an activity and a FlutterEngine
 * with PlayerPlugin attached, then acts as Dart through the engine's dartMessenger. call encodes
 * the arguments as a list, sends them on one API method's Pigeon channel and returns the decoded
 * reply, relying on the reply arriving before send returns. listen puts a handler on the events
 * channel and sends it a listen or cancel call. The player cannot read media, so tests set its
 * tracks and video format themselves on ExoPlayer.lastBuilt.
 */
package app.messaging

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Rational
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelvitor.PelviTorView

/** Drives the plug-in from the Dart side, through the engine stand-in's channels. */
@RunWith(RobolectricTestRunner::class)
class PlayerPluginTest {
    /** Records the picture-in-picture params it is given. */
    class PipActivity : Activity() {
        /**
         * The params of the latest enterPictureInPictureMode call, or null if there was none.
         */
        var entered: PictureInPictureParams? = null

        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            entered = params
            return super.enterPictureInPictureMode(params)
        }
    }

    /**
     * A fresh activity and engine are made for each test, because JUnit builds a new instance of
     * the class for every test method.
     */
    private val activity = Robolectric.buildActivity(PipActivity::class.java).setup().get()
    private val engine = FlutterEngine(activity).apply {
        addPlugin(PlayerPlugin())
        attachActivity(activity)
    }
    /**
     * Decoded events in the order they arrive, each a map keyed by "event".
     */
    private val events = mutableListOf<Map<*, *>>()
    /**
     * Reads lastBuilt on every use, so after a second createTexturePlayer it points at the newer
     * player.
     */
    private val player get() = ExoPlayer.lastBuilt!!

    private fun call(method: String, vararg args: Any?): List<*>? {
        var reply: List<*>? = null
        // The reply list is [result] on success and [class name, message, details] on error; reply
        // stays null if no reply comes before send returns.
        engine.dartMessenger.send("$API.$method", MessageCodec.encodeMessage(args.toList())) {
            reply = MessageCodec.decodeMessage(it) as List<*>?
        }
        return reply
    }

    /**
     * Pass "cancel" to stop the stream; the handler is set before the call goes out so that no
     * early event is missed.
     */
    private fun listen(call: String = "listen") {
        engine.dartMessenger.setMessageHandler(EVENTS) { message, _ -> events.add(MessageCodec.decodeMessage(message) as Map<*, *>) }
        engine.dartMessenger.send(EVENTS, MessageCodec.encodeMessage(listOf(call, null)), null)
    }

    private fun eventNames() = events.map { it["event"] }

    @Test
    fun attachingSetsUpEveryChannelAndTheViewTypeAndDetachingReleasesThePlayer() {
        // One usable argument for each method that takes one; methods missing from the map get
        // null, and "-1" is the track id that chooses none.
        val args = mapOf("open" to MOVIE, "seek" to 0L, "setPlaybackSpeed" to 1.0, "setVolume" to 1.0, "setAudioTrack" to "-1", "setSubtitlesTrack" to "-1")
        // declaredMethods lists only the interface's own methods, and their order is not fixed, so
        // every method must answer even when it comes before createTexturePlayer or after dispose.
        val methods = AndroidPelviTorApi::class.java.declaredMethods.map { it.name }
        assertEquals(17, methods.size)
        // The method name is the failure message; a size of one is the shape of a success reply,
        // where an error reply has three elements.
        methods.forEach { assertEquals(it, 1, call(it, args[it])?.size) }
        assertTrue(engine.createPlatformView("pelvitor_view", 1) is PelviTorView)

        val id = call("createTexturePlayer")!![0]
        call("open", MOVIE)
        // Destroying the engine detaches the plug-in, which must release the player (back to
        // STATE_IDLE) and remove its texture from the registry.
        engine.destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertNull(engine.textures[id])
    }

    @Test
    fun aThrowingApiMethodAnswersWithTheWrappedError() {
        // Every method of this proxy throws, with a cause, so the channel's error path can be
        // checked.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AndroidPelviTorApi::class.java)) { _, _, _ ->
            throw IllegalStateException("no media", RuntimeException("offline"))
        } as AndroidPelviTorApi
        // Setting up the API again on the same messenger replaces PlayerPlugin's channel handlers
        // with the throwing proxy.
        engine.addPlugin(object : FlutterPlugin {
            override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = AndroidPelviTorApi.setUp(binding.binaryMessenger, api)
            override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
        })

        val reply = call("play")!!
        // An error reply is [exception class simple name, message, details], and the details start
        // with the cause and then the stack trace.
        assertEquals(listOf("IllegalStateException", "no media"), reply.take(2))
        assertTrue(reply[2] as String, (reply[2] as String).startsWith("Cause: java.lang.RuntimeException: offline, Stacktrace: java.lang.IllegalStateException: no media"))
    }

    @Test
    fun theCodecCarriesMessagesAndTracksAndDropsATaggedValueThatIsNoList() {
        val track = PigeonTrack("a1", TrackType.SUBTITLES, true, "fr", "text/vtt")
        // Messages, tracks and plain maps must come back equal after a round trip through the
        // codec.
        assertEquals(listOf(MOVIE, track, mapOf("n" to 1L)), MessageCodec.decodeMessage(MessageCodec.encodeMessage(listOf(MOVIE, track, mapOf("n" to 1L)))))
        // A tag byte followed by a standard-encoded string is a tagged value whose body is no
        // list, and it decodes to null instead of throwing.
        assertNull(MessageCodec.decodeMessage(ByteBuffer.wrap(byteArrayOf(-128) + StandardMessageCodec.INSTANCE.encodeMessage("x")!!.array())))
        assertNull(TrackType.fromValue(7))
    }

    @Test
    fun withNoPlayerCommandsAreIgnoredAndQueriesAnswerEmptyOrFalse() {
        // A command still answers [null], so Dart's future completes even though nothing is done.
        assertEquals(listOf(null), call("play"))
        assertEquals(listOf(emptyList<Any>()), call("getAudioTracks"))
        assertEquals(listOf(false), call("isPictureInPictureSupported"))
    }

    @Test
    fun createTexturePlayerAnswersTheTextureIdAndRendersIntoIt() {
        // The texture id comes back as a Long, and the player's Surface must wrap that texture's
        // SurfaceTexture.
        val id = call("createTexturePlayer")!![0] as Long
        assertSame(engine.textures[id]!!.surfaceTexture(), shadowOf(player.videoOutput as Surface).surfaceTexture)
    }

    @Test
    fun aPlatformViewBecomesThePlayerThatCommandsDrive() {
        // Creating a view makes its player the target of later commands, as the volume below
        // shows.
        val view = engine.createPlatformView("pelvitor_view", 7)!!
        assertSame(view.getView(), player.videoOutput)
        call("setVolume", 0.5)
        assertEquals(0.5f, player.volume)
        view.dispose()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun openSetsThePreparedItemAndPlaysOnlyWithAutoPlay() {
        call("createTexturePlayer")
        listen()
        call("open", MOVIE)
        // The media item is built from the open message: URL, title, subtitle and cover.
        val item = player.currentMediaItem!!
        assertEquals(listOf(MOVIE.sourceUrl, MOVIE.title, MOVIE.subtitle, MOVIE.coverUrl), listOf(item.uri.toString(), item.mediaMetadata.title, item.mediaMetadata.subtitle, item.mediaMetadata.artworkUri.toString()))
        // With autoPlay, the event order is buffering, then media_loaded once ready, then playing.
        assertEquals(listOf("buffering", "media_loaded", "playing"), eventNames())

        // A second player replaces the first as the target, and player now reads the new one.
        call("createTexturePlayer")
        call("open", MOVIE.copy(autoPlay = false))
        assertEquals(Player.STATE_READY, player.playbackState)
        assertFalse(player.isPlaying)
    }

    @Test
    fun commandsReachThePlayerAndASeekBeforeTheMediaIsSeekableIsDropped() {
        call("createTexturePlayer")
        // Before open, the player is idle and not seekable, so the seek is dropped and the
        // position stays 0.
        call("seek", 5000L)
        assertEquals(0L, player.currentPosition)
        call("open", MOVIE.copy(autoPlay = false))
        call("play")
        assertTrue(player.isPlaying)
        call("pause")
        assertFalse(player.isPlaying)
        // An Int, which the standard codec sends as a 32-bit number; the position must still
        // arrive as 1500L.
        call("seek", 1500)
        call("setPlaybackSpeed", 1.5)
        call("setVolume", 0.25)
        assertEquals(listOf(1500L, 1.5f, 0.25f), listOf(player.currentPosition, player.playbackParameters.speed, player.volume))
    }

    @Test
    fun tracksAreListedAndSelectedById() {
        call("createTexturePlayer")
        // Track a1 is supported and selected, the unnamed opus track has no id, and a2 is neither
        // supported nor selected.
        val audio = TrackGroup(C.TRACK_TYPE_AUDIO, Format("a1", "audio/mp4a-latm", "fr", 48000, 2), Format(null, "audio/opus"), Format("a2", "audio/ac3", "en", 44100, 6))
        val text = TrackGroup(C.TRACK_TYPE_TEXT, Format("s1", "text/vtt"))
        player.currentTracks = Tracks(listOf(
            Tracks.Group(audio, booleanArrayOf(true, true, false), booleanArrayOf(true, false, false)),
            Tracks.Group(text, booleanArrayOf(true), booleanArrayOf(false))
        ))
        fun selected(method: String) = (call(method)!![0] as List<*>).map { (it as PigeonTrack).id to it.isSelected }

        // The track with no id is left out; each label is "mime - rateHz - n channels", and an
        // unsupported track gets " - (Not supported)" added.
        assertEquals(listOf(listOf(
            PigeonTrack("a1", TrackType.AUDIO, true, "fr", "audio/mp4a-latm - 48000Hz - 2 channels"),
            PigeonTrack("a2", TrackType.AUDIO, false, "en", "audio/ac3 - 44100Hz - 6 channels - (Not supported)")
        )), call("getAudioTracks"))
        // The subtitle list always starts with the "-1" "Off" entry, which is selected while no
        // text track is; a track with no language is labelled "Unknown".
        assertEquals(listOf(listOf(
            PigeonTrack("-1", TrackType.SUBTITLES, true, "Off"),
            PigeonTrack("s1", TrackType.SUBTITLES, false, "Unknown", "text/vtt")
        )), call("getSubtitlesTracks"))

        call("setAudioTrack", "a2")
        call("setSubtitlesTrack", "s1")
        // An id that no track has changes nothing, so a2 stays selected.
        call("setAudioTrack", "missing")
        assertEquals(listOf("a1" to false, "a2" to true), selected("getAudioTracks"))
        assertEquals(listOf("-1" to false, "s1" to true), selected("getSubtitlesTracks"))
        // "-1" clears the text selection, and "Off" becomes the selected entry again.
        call("setSubtitlesTrack", "-1")
        assertEquals(listOf("-1" to true, "s1" to false), selected("getSubtitlesTracks"))
    }

    @Test
    fun pictureInPictureNeedsTheFeatureWithoutLeanbackAndKeepsTheAspectRatioInBounds() {
        val packages = shadowOf(activity.packageManager)
        call("createTexturePlayer")
        // Neither feature is set at first, so support is false.
        assertEquals(listOf(false), call("isPictureInPictureSupported"))
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The leanback feature turns support off even when picture-in-picture is available.
        assertEquals(listOf(false), call("isPictureInPictureSupported"))
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        assertEquals(listOf(true), call("isPictureInPictureSupported"))

        // 1920 by 1080 reduces to 16:9, since android.util.Rational stores reduced terms.
        player.videoFormat = Format(width = 1920, height = 1080)
        call("startPictureInPicture")
        assertEquals(listOf(true), call("isPictureInPictureActive"))
        assertEquals(Rational(16, 9), activity.entered!!.aspectRatio)
        // 3000 by 1000 is 3:1, outside the bounds kept, so the params are sent with no aspect
        // ratio.
        player.videoFormat = Format(width = 3000, height = 1000)
        call("startPictureInPicture")
        assertNull(activity.entered!!.aspectRatio)

        call("stopPictureInPicture")
        // Stopping moves the task to the back, and afterwards picture-in-picture reports inactive.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals(listOf(false), call("isPictureInPictureActive"))
    }

    @Test
    fun eventsReachDartOnceItListensUntilItCancels() {
        engine.createPlatformView("pelvitor_view", 1)
        player.videoFormat = Format(sampleMimeType = "video/avc", width = 1280, height = 720, frameRate = 25f, codecs = "avc1")
        call("open", MOVIE)
        // Listening starts after open, so its buffering, media_loaded and playing events are not
        // seen.
        listen()
        call("pause")
        call("play")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        call("pause")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // Only while playing do the 250 ms of idling bring time_changed events: three after play
        // and none after the second pause.
        assertEquals(listOf("paused", "playing", "time_changed", "time_changed", "time_changed", "paused"), eventNames())
        // The position stays 0 because the player does not advance it; speed travels as a Double.
        assertEquals(mapOf("event" to "time_changed", "position" to 0L, "duration" to C.TIME_UNSET, "speed" to 1.0), events[2])

        events.clear()
        call("createTexturePlayer")
        listen()
        player.videoFormat = Format(sampleMimeType = "video/avc", width = 1280, height = 720, frameRate = 25f, codecs = "avc1")
        call("open", MOVIE.copy(autoPlay = false))
        // The second event, after buffering, carries the video format: frame_rate goes as 25.0 and
        // codecs as "codec".
        assertEquals(mapOf("event" to "media_loaded", "duration" to C.TIME_UNSET, "width" to 1280, "height" to 720, "frame_rate" to 25.0, "mime_type" to "video/avc", "codec" to "avc1"), events[1])
        player.currentTracks = Tracks(listOf(Tracks.Group(TrackGroup(C.TRACK_TYPE_TEXT, Format("s1")), booleanArrayOf(true), booleanArrayOf(true))))
        // A tracks change sends subtitles_tracks as lists of [id, type value, selected, label,
        // mime], with "" for a missing mime on a real track and null on Off.
        assertEquals(listOf(listOf("-1", 1, false, "Off", null), listOf("s1", 1, true, "Unknown", "")), events[2]["subtitles_tracks"])
    }

    @Test
    fun whatTheMediaReportsReachesDartAsEvents() {
        val view = engine.createPlatformView("pelvitor_view", 1) as PelviTorView
        listen()
        // A cue with no text is left out of texts.
        view.onCues(CueGroup(listOf(Cue("Bonjour"), Cue(null))))
        view.onPlaybackStateChanged(Player.STATE_ENDED)
        // For this code, the MIME type and codecs are taken from the "format=" part of the
        // message.
        view.onPlayerError(PlaybackException("Renderer error, format=Format(1, null, null, video/hevc, hvc1.2.4, 8000), format_supported=NO_EXCEEDS_CAPABILITIES", null, 4003))
        // The cause's message is used with its "java.io.IOException:" prefix removed.
        view.onPlayerError(PlaybackException("Source error", RuntimeException("java.io.IOException: timeout"), 2001))
        // With no format in the message, only the message and ": " remain.
        view.onPlayerError(PlaybackException("Renderer error", null, 4003))
        // After cancel, the ENDED below sends no "completed" event.
        listen("cancel")
        view.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(listOf(
            mapOf("event" to "subtitles_update", "texts" to listOf("Bonjour")),
            mapOf("event" to "completed"),
            mapOf("event" to "error", "code" to 4003, "message" to "Codec not supported:  video/hevc,  hvc1.2.4"),
            mapOf("event" to "error", "code" to 2001, "message" to "Source error:  timeout"),
            mapOf("event" to "error", "code" to 4003, "message" to "Renderer error: ")
        ), events)
    }

    @Test
    fun initializeAndDisposeReleaseThePlayerAndLaterCommandsAreIgnored() {
        // initialize and dispose must leave the same state: player released, textures gone,
        // commands ignored.
        for (method in listOf("initialize", "dispose")) {
            call("createTexturePlayer")
            call("open", MOVIE)
            listen()
            events.clear()
            call(method)
            call("play")
            // Nothing is left scheduled on the main looper, so no position updates are still
            // posted after release.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
            assertEquals(emptyList<Any>(), events)
            assertEquals(Player.STATE_IDLE, player.playbackState)
            assertTrue(engine.textures.isEmpty())
        }
    }

    private companion object {
        const val API = "dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi"
        /**
         * The events channel that listen and cancel are sent on.
         */
        const val EVENTS = "app.zeniptv.plugins.pelvitor/events"
        val MOVIE = OpenMessage("https://media.test/movie.m3u8", "Movie", "Part 1", "https://media.test/cover.png", true)
    }
}
