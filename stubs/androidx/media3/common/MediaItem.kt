// Stand-in for androidx.media3 (a media player, not rebuilt here): the media to play, what is
// shown of it, and the constants the project names, with media3's values.
package androidx.media3.common

import android.net.Uri

class MediaItem(val uri: Uri?, val mediaMetadata: MediaMetadata) {
    class Builder {
        private var uri: Uri? = null
        private var metadata = MediaMetadata(null, null, null)

        fun setUri(uri: Uri?) = apply { this.uri = uri }

        fun setMediaMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }

        fun build() = MediaItem(uri, metadata)
    }
}

class MediaMetadata(val title: CharSequence?, val subtitle: CharSequence?, val artworkUri: Uri?) {
    class Builder {
        private var title: CharSequence? = null
        private var subtitle: CharSequence? = null
        private var artworkUri: Uri? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }

        fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }

        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }

        fun build() = MediaMetadata(title, subtitle, artworkUri)
    }
}

class AudioAttributes {
    class Builder {
        /**
         * Takes the content type and keeps none; media3's builder sets it on the attributes it
         * builds.
         */
        fun setContentType(contentType: Int) = this

        fun build() = AudioAttributes()
    }
}

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
}
