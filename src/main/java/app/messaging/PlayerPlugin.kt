/*
 * Bridges the Dart-side player API to one native player at a time. onAttachedToEngine registers
 * this object as the API handler and registers a platform view factory. Either createTexturePlayer
 * or a newly created view then fills the shared player field. Every playback call forwards to that
 * player, and while none exists it does nothing or returns an empty list or false. Players reach
 * the activity through a future that completes once an activity attaches.
 */
package app.messaging

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.util.concurrent.CompletableFuture
import pelvitor.PlayerPluginBase
import pelvitor.TexturePlayer

class PlayerPlugin : FlutterPlugin, ActivityAware, AndroidPelviTorApi {
    /**
     * Players get this future instead of an Activity, so they can be built before any activity
     * attaches. Only the first complete call takes effect, so a reattach after a configuration
     * change keeps the first activity.
     */
    private val activityFuture = CompletableFuture<Activity>()
    private var player: PlayerPluginBase? = null
    private lateinit var flutterBinding: FlutterPlugin.FlutterPluginBinding
    /**
     * Needs onAttachedToEngine to have run first, or the lateinit binding throws. Returns the id
     * of the new surface texture that backs the new player.
     */
    override fun createTexturePlayer(): Long {
        val surfaceTextureEntry = flutterBinding.textureRegistry.createSurfaceTexture()

        player = TexturePlayer(
            surfaceTextureEntry,
            flutterBinding.binaryMessenger,
            flutterBinding.applicationContext,
            activityFuture
        )
        return surfaceTextureEntry.id()
    }

    override fun dispose() {
        disposePlayer()
    }

    private fun disposePlayer() {
        player?.dispose()
        player = null
    }

    override fun pause() {
        player?.pausePlayback()
    }

    override fun play() {
        player?.startPlayback()
    }

    /**
     * Initialization only clears any existing player. A new one comes later from
     * createTexturePlayer or a platform view.
     */
    override fun initialize() {
        disposePlayer()
    }

    override fun getAudioTracks(): List<PigeonTrack> = player?.getAudioTrackList().orEmpty()

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityFuture.complete(binding.activity)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AndroidPelviTorApi.setUp(binding.binaryMessenger, this)

        flutterBinding = binding
        // Each view created under "pelvitor_view" replaces the current player through
        // onPlayerCreated. Dart must use the same view type.
        val factory = PelviTorViewFactory(
            binding.binaryMessenger,
            activityFuture,
            onPlayerCreated = { player = it }
        )
        binding.platformViewRegistry.registerViewFactory(
            "pelvitor_view",
            factory
        )
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("PelviTorPlugin", "onDetachedFromEngine")
        // Releases the player when the engine detaches so it does not outlive the binding.
        disposePlayer()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun isPictureInPictureActive(): Boolean =
        player?.isInPictureInPictureMode() ?:false

    override fun isPictureInPictureSupported(): Boolean =
        player?.isPictureInPictureSupported() ?: false

    override fun seek(position: Long) {
        player?.seekTo(position)
    }

    override fun stopPictureInPicture() {
        player?.moveToBackground()
    }

    override fun setSubtitlesTrack(trackId: String) {
        player?.selectSubtitleTrack(trackId)
    }

    override fun setAudioTrack(trackId: String) {
        player?.selectAudioTrack(trackId)
    }

    override fun getSubtitlesTracks(): List<PigeonTrack> = player?.getSubtitleTrackList().orEmpty()

    override fun open(msg: OpenMessage) {
        player?.loadMedia(msg)
    }

    override fun setVolume(volume: Double) {
        player?.setVolume(volume)
    }

    override fun setPlaybackSpeed(speed: Double) {
        player?.setSpeed(speed)
    }

    override fun startPictureInPicture() {
        player?.enterPictureInPicture()
    }
}
