// Stand-in for Flutter's Android embedding (no registry here serves it): the textures that Dart
// shows by id.
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    /**
     * Flutter also registers existing SurfaceTextures, while this stub only creates them.
     */
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture

        fun id(): Long

        fun release()
    }
}
