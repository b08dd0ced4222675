// The example host. Under Robolectric (the Android host here) it does the Flutter engine's part for
// PlayerPlugin, then acts as Dart: it calls the plug-in over its Pigeon channels and listens on its
// events channel, printing each call with its decoded reply, and each event.
// Run it with: mvn -q test -Dtest=PlayerExample
package app.example

import android.app.Activity
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import app.messaging.MessageCodec
import app.messaging.OpenMessage
import app.messaging.PlayerPlugin
import io.flutter.embedding.engine.FlutterEngine
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so the plug-in meets a
        // running activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = FlutterEngine(activity)
        engine.addPlugin(PlayerPlugin())
        engine.attachActivity(activity)
        val dart = engine.dartMessenger

        // Sends the arguments as one encoded list on the Pigeon channel named after the method;
        // the decoded reply is a list as well, with a single element on success.
        fun call(method: String, vararg args: Any?) =
            dart.send("dev.flutter.pigeon.zen_player_android.AndroidPelviTorApi.$method", MessageCodec.encodeMessage(args.toList())) {
                println("$method${args.toList()} -> ${MessageCodec.decodeMessage(it)}")
            }

        // Makes the player first: without one, commands are ignored, and the calls below act on
        // this player.
        call("createTexturePlayer")
        val events = "app.zeniptv.plugins.pelvitor/events"
        // The handler is set before the listen call, so events sent as soon as Dart starts
        // listening are not lost.
        dart.setMessageHandler(events) { message, _ -> println("  event ${MessageCodec.decodeMessage(message)}") }
        dart.send(events, MessageCodec.encodeMessage(listOf("listen", null)), null)

        // The media3 stand-in can't read media, so this stands for it: a video, two audio tracks
        // and a subtitle track.
        val player = ExoPlayer.lastBuilt!!
        player.videoFormat = Format(sampleMimeType = "video/avc", width = 1920, height = 1080, frameRate = 25f, codecs = "avc1.640028")
        player.currentTracks = Tracks(listOf(
            Tracks.Group(
                TrackGroup(C.TRACK_TYPE_AUDIO, Format("audio-fr", "audio/mp4a-latm", "fr", 48000, 2), Format("audio-en", "audio/ac3", "en", 48000, 6)),
                booleanArrayOf(true, true), booleanArrayOf(true, false)
            ),
            Tracks.Group(TrackGroup(C.TRACK_TYPE_TEXT, Format("subs-fr", "text/vtt", "fr")), booleanArrayOf(true), booleanArrayOf(false))
        ))

        // autoPlay is false, so open leaves the player ready but paused until play.
        call("open", OpenMessage("https://media.example/movie.m3u8", "Movie", "Part one", "https://media.example/cover.png", false))
        call("play")
        // Runs the main-looper tasks due within 200 ms, which include the position updates posted
        // while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Taken only because the media is ready by now; a seek sent before open is dropped.
        call("seek", 60000L)
        call("setPlaybackSpeed", 1.25)
        call("getAudioTracks")
        call("setSubtitlesTrack", "subs-fr")
        call("getSubtitlesTracks")
        call("isPictureInPictureSupported")
        call("dispose")
    }
}
