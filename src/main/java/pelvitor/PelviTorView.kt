/*
 * Shows a player as a Flutter platform view. The constructor sends the player from
 * PlayerPluginBase into a SurfaceView, and getView hands that same SurfaceView to Flutter, so the
 * player draws where the view sits.
 */
package pelvitor

import android.app.Activity
import android.content.Context
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.CompletableFuture

/**
 * A player shown as a Flutter platform view: the view is a SurfaceView that shows its video, and
 * disposing the view releases the player.
 */
class PelviTorView(
    messenger: BinaryMessenger,
    context: Context,
    activityFuture: CompletableFuture<Activity>
) : PlayerPluginBase(context, messenger, activityFuture), PlatformView {
    private val surfaceView = SurfaceView(context)

    /**
     * Kotlin runs initializers and init blocks in declaration order, after the base constructor,
     * so surfaceView already exists when it is handed to the player.
     */
    init {
        getPlayer().setVideoSurfaceView(surfaceView)
    }

    override fun getView(): View = surfaceView
}
