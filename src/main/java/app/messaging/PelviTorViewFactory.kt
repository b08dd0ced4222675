package app.messaging

import android.app.Activity
import android.content.Context
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.BinaryMessenger as b_2
import io.flutter.plugin.common.StandardMessageCodec as n_2
import java.util.concurrent.CompletableFuture
import pelvitor.PelviTorView

class PelviTorViewFactory(
        private val messenger: b_2,
        private val activityFuture: CompletableFuture<Activity>,
        private val onPlayerCreated: (PelviTorView) -> Unit) :
        PlatformViewFactory(n_2.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val player = PelviTorView(messenger, context, activityFuture)
        // Runs once per create call, before Flutter gets the view; args are ignored, so each view
        // id gets a fresh player.
        onPlayerCreated(player)
        return player
    }
}
