// Stand-in for androidx.media3 (a media player, not rebuilt here): keeps the parameters that
// choose the tracks.
package androidx.media3.exoplayer.trackselection

import android.content.Context
import androidx.media3.common.TrackSelectionParameters

abstract class TrackSelector {
    var parameters = TrackSelectionParameters()
}

class DefaultTrackSelector(context: Context) : TrackSelector() {
    /**
     * Here media3 returns DefaultTrackSelector.Parameters.Builder, and this stub returns the
     * generic builder.
     */
    fun buildUponParameters() = parameters.buildUpon()

    fun setParameters(builder: TrackSelectionParameters.Builder) {
        parameters = builder.build()
    }
}
