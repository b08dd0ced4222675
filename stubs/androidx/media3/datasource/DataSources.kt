// Stand-in for androidx.media3 (a media player, not rebuilt here): where the media is read from.
// The factories keep what they are given; nothing is fetched.
package androidx.media3.datasource

import android.content.Context

class DefaultHttpDataSource {
    class Factory {
        private var userAgent: String? = null
        private var allowCrossProtocolRedirects = false

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }
    }
}

class DefaultDataSource {
    class Factory(val context: Context, val baseDataSourceFactory: DefaultHttpDataSource.Factory)
}
