// Stand-in for Flutter's Android embedding (no registry here serves it): a native view that Dart
// shows.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
