// Stand-in for androidx.media3 (a media player, not rebuilt here): the tracks of the media, their
// formats, and the parameters that choose among them.
package androidx.media3.common

class Tracks(private val groupList: List<Group>) {
    fun getGroups() = groupList

    /**
     * Takes a flag per track for support, where media3's Group takes support levels and an
     * adaptive flag.
     */
    class Group(val mediaTrackGroup: TrackGroup, internal val supported: BooleanArray, private val selected: BooleanArray) {
        val length get() = mediaTrackGroup.length
        val type get() = mediaTrackGroup.type

        fun isTrackSupported(index: Int) = supported[index]

        fun isTrackSelected(index: Int) = selected[index]

        fun getTrackFormat(index: Int) = mediaTrackGroup.getFormat(index)
    }
}

/**
 * Takes its type as given; media3 derives it from the formats' MIME types.
 */
class TrackGroup(val type: Int, private vararg val formats: Format) {
    val length get() = formats.size

    fun getFormat(index: Int) = formats[index]
}

class Format(
    val id: String? = null,
    val sampleMimeType: String? = null,
    val language: String? = null,
    val sampleRate: Int = NO_VALUE,
    val channelCount: Int = NO_VALUE,
    val width: Int = NO_VALUE,
    val height: Int = NO_VALUE,
    val frameRate: Float = NO_VALUE.toFloat(),
    val codecs: String? = null
) {
    companion object {
        const val NO_VALUE = -1
    }
}

/** Selects just [trackIndices] of [mediaTrackGroup] for its type; none when they are empty. */
class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>) {
    val type get() = mediaTrackGroup.type
}

/** The stand-in selects tracks by override only, so a preferred language is taken and not kept. */
class TrackSelectionParameters(val overrides: Map<Int, TrackSelectionOverride> = emptyMap()) {
    fun buildUpon() = Builder(this)

    class Builder(from: TrackSelectionParameters) {
        private var overrides = from.overrides

        /** Takes the place of any override for the same type. */
        fun setOverrideForType(override: TrackSelectionOverride) = apply { overrides = overrides + (override.type to override) }

        fun setPreferredTextLanguage(language: String?) = this

        fun build() = TrackSelectionParameters(overrides)
    }
}
