/*
 * Renders a player into a Flutter texture. The constructor wraps the registry entry's
 * SurfaceTexture in a Surface and gives it to the base class's player. dispose undoes these steps
 * in reverse order.
 */
package pelvitor

import android.app.Activity
import android.content.Context
import android.view.Surface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry
import java.util.concurrent.CompletableFuture

/** A player that renders into a Flutter texture, through a Surface on the entry's SurfaceTexture. */
class TexturePlayer(
    private val surfaceTextureEntry: TextureRegistry.SurfaceTextureEntry,
    binaryMessenger: BinaryMessenger,
    context: Context,
    activityFuture: CompletableFuture<Activity>
) : PlayerPluginBase(context, binaryMessenger, activityFuture) {
    private val surface = Surface(surfaceTextureEntry.surfaceTexture())

    init {
        getPlayer().setVideoSurface(surface)
    }

    /** Releases the player, then the surface and the texture. */
    override fun dispose() {
        // The player is released first, so it lets go of the surface before the surface and the
        // texture entry are freed.
        super.dispose()
        surface.release()
        surfaceTextureEntry.release()
    }
}
