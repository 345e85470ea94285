/*
 * Reads a track title from ID3 title frames and builds Media3 metadata from it, falling back to
 * the station name.
 */
package one.pivinko.radio.playback

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.id3.TextInformationFrame

internal object NowPlayingMetadata {
    fun verifiedTrackTitle(metadata: Metadata, stationName: String): String? {
        for (index in 0 until metadata.length()) {
            val frame = metadata.get(index) as? TextInformationFrame ?: continue
            // TIT2 is the ID3v2.3/2.4 title frame and TT2 is its ID3v2.2 form.
            if (frame.id != "TIT2" && frame.id != "TT2") continue
            val title = frame.values.firstOrNull()?.trim().orEmpty()
            // A title is rejected if it matches the station name or brand after trimming,
            // collapsing whitespace and lowercasing.
            if (title.isNotEmpty() &&
                normalized(title) !in setOf(normalized(stationName), normalized(PLAY2_BRAND))
            ) return title
        }
        return null
    }

    fun mediaMetadata(stationName: String, verifiedTrackTitle: String?): MediaMetadata =
        MediaMetadata.Builder()
            .setTitle(verifiedTrackTitle ?: stationName)
            .setStation(stationName)
            .setArtist(PLAY2_BRAND)
            .setAlbumTitle(PLAY2_BRAND)
            .setIsPlayable(true)
            .build()

    private fun normalized(value: String): String =
        value.trim().replace(Regex("\\s+"), " ").lowercase()
}

internal const val PLAY2_BRAND = "Pivinko Play 2.0"
