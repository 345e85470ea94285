/*
 * Parses HLS media playlist text line by line into an HlsMediaPlaylist. Three values carry over
 * between lines: the next sequence number, the current discontinuity generation and a pending
 * EXTINF duration. A URI line becomes a segment only when a duration is pending; the sequence then
 * advances by one and the duration is cleared. Malformed tags throw IllegalArgumentException.
 */
package one.pivinko.radio.hls

import kotlin.math.roundToLong

object HlsMediaPlaylistParser {
    fun parse(text: String, playlistUri: String): HlsMediaPlaylist {
        // The first line, once trimmed, must be exactly #EXTM3U, or parsing throws.
        require(text.lineSequence().firstOrNull()?.trim() == "#EXTM3U") { "Not an HLS playlist" }
        var nextSequence: Long? = null
        var generation = 0L
        var declaredDiscontinuitySequence: Long? = null
        var pendingDurationMs: Long? = null
        val segments = mutableListOf<RemoteHlsSegment>()
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    nextSequence = line.substringAfter(':').trim().toLongOrNull()
                        ?: throw IllegalArgumentException("Invalid media sequence")
                line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:") -> {
                    // The declared value resets the generation counter, and each later
                    // #EXT-X-DISCONTINUITY adds one, so from a declared 5 a segment after two
                    // discontinuities gets generation 7.
                    generation = line.substringAfter(':').trim().toLongOrNull()
                        ?: throw IllegalArgumentException("Invalid discontinuity sequence")
                    declaredDiscontinuitySequence = generation
                }
                line == "#EXT-X-DISCONTINUITY" -> generation += 1
                line.startsWith("#EXTINF:") -> {
                    val seconds = line.substringAfter(':')
                        .substringBefore(',')
                        .trim()
                        .toDoubleOrNull()
                        ?: throw IllegalArgumentException("Invalid EXTINF")
                    // For example, 9.97 seconds becomes 9970 ms; 0.0004 seconds rounds to 0 and is
                    // raised to 1, so every segment has a positive duration.
                    pendingDurationMs = (seconds * 1000.0).roundToLong().coerceAtLeast(1)
                }
                // URI lines with no EXTINF before them are skipped.
                line.isNotBlank() && !line.startsWith('#') && pendingDurationMs != null -> {
                    // A segment that appears before any media sequence tag makes parsing throw.
                    val sequence = nextSequence ?: throw IllegalArgumentException("Missing media sequence")
                    segments += RemoteHlsSegment(
                        sequence = sequence,
                        discontinuityGeneration = generation,
                        durationMs = pendingDurationMs!!,
                        uri = resolvePlaylistUri(playlistUri, line),
                    )
                    nextSequence = sequence + 1
                    pendingDurationMs = null
                }
            }
        }
        // With segments present, this is the first segment's sequence; with none, it falls back to
        // the declared value; if neither exists, parsing throws.
        val effectiveMediaSequence = segments.firstOrNull()?.sequence
            ?: nextSequence
            ?: throw IllegalArgumentException("Playlist has no media sequence")
        return HlsMediaPlaylist(
            mediaSequence = effectiveMediaSequence,
            discontinuitySequence = declaredDiscontinuitySequence ?: 0L,
            segments = segments,
        )
    }
}
