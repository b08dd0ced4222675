/*
 * Builds a PelviTorView for each platform view Flutter requests, passing it the messenger, the
 * context and the shared activity future.
 */
package app.messaging

import android.app.Activity
import android.content.Context
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.util.concurrent.CompletableFuture
import pelvitor.PelviTorView

class PelviTorViewFactory(
        private val messenger: BinaryMessenger,
        private val activityFuture: CompletableFuture<Activity>,
        private val onPlayerCreated: (PelviTorView) -> Unit) :
        PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val player = PelviTorView(messenger, context, activityFuture)
        // Each new view is reported to onPlayerCreated before Flutter receives it.
        onPlayerCreated(player)
        return player
    }
}
