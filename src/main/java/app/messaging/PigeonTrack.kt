/*
 * Describes one playback track and flattens it to a list for the codec, storing the track type as
 * its value.
 */
package app.messaging

data class PigeonTrack(
    val id: String,
    val type: TrackType,
    val isSelected: Boolean,
    val language: String,
    val extra: String? = null
) {
    fun toList(): List<Any?> {
        return listOf(id, type.value, isSelected, language, extra)
    }

    companion object {
        /**
         * Throws if TrackType.fromValue returns null or any field has the wrong type.
         */
        fun fromList(list: List<*>): PigeonTrack {
            return PigeonTrack(
                list[0] as String,
                TrackType.fromValue(list[1] as Int)!!,
                list[2] as Boolean,
                list[3] as String,
                list[4] as String?
            )
        }
    }
}
