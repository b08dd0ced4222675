// Stand-in for androidx.media3 (a media session service, not rebuilt here): keeps its player
// until it is released.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession(player: Player) {
    private var player: Player? = player

    fun release() {
        player = null
    }

    class Builder(val context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }
}
