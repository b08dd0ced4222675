// Stand-in for androidx.media3 (a media player, not rebuilt here): makes media sources from the
// data source it is given. Nothing is read, so it keeps none.
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DefaultDataSource

/**
 * This stub has no createMediaSource, which media3's factory offers, and it drops its argument.
 */
class DefaultMediaSourceFactory(dataSourceFactory: DefaultDataSource.Factory)
