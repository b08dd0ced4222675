/*
 * Pairs each track kind with the Int that stands for it on the wire; fromValue scans the entries
 * for a matching Int, so 1 gives SUBTITLES and 7 gives null.
 */
package app.messaging

/** The kind of a PigeonTrack; [value] is the Int that travels on the wire. */
enum class TrackType(val value: Int) {
    AUDIO(0),
    SUBTITLES(1);

    companion object {
        /** Null for a value that no type has. */
        fun fromValue(value: Int): TrackType? = entries.firstOrNull { it.value == value }
    }
}
