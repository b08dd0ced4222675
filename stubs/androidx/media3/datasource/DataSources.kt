// Stand-in for androidx.media3 (a media player, not rebuilt here): where the media is read from.
// Nothing is fetched, so the factories take their settings and keep none.
package androidx.media3.datasource

import android.content.Context

class DefaultHttpDataSource {
    class Factory {
        fun setUserAgent(userAgent: String?) = this

        fun setAllowCrossProtocolRedirects(allow: Boolean) = this
    }
}

class DefaultDataSource {
    class Factory(context: Context, baseDataSourceFactory: DefaultHttpDataSource.Factory)
}
