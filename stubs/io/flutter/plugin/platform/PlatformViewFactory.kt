// Stand-in for Flutter's Android embedding (no registry here serves it): makes the platform views
// of one view type; their creation arguments are decoded with [createArgsCodec].
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.MessageCodec

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, id: Int, args: Any?): PlatformView
}
