/*
 * Holds a request to load a media source and converts it to and from a positional list for the
 * codec. fromList reads indices 0 to 4 in the order toList writes them, so the two must change
 * together.
 */
package app.messaging

data class OpenMessage(
    val sourceUrl: String,
    val title: String,
    val subtitle: String?,
    val coverUrl: String?,
    val autoPlay: Boolean
) {
    fun toList(): List<Any?> {
        return listOf<Any?>(
            sourceUrl,
            title,
            subtitle,
            coverUrl,
            autoPlay
        )
    }

    companion object {
        fun fromList(list: List<*>): OpenMessage {
            return OpenMessage(
                list[0] as String,
                list[1] as String,
                list[2] as String?,
                list[3] as String?,
                list[4] as Boolean
            )
        }
    }
}
