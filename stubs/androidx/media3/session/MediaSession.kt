// Stand-in for androidx.media3 (a media session service, not rebuilt here): a session that
// publishes nothing, so it keeps no player and releasing it has nothing to free.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession {
    fun release() {}

    class Builder(context: Context, player: Player) {
        /**
         * Unlike media3, the context and player are dropped here.
         */
        fun build() = MediaSession()
    }
}
