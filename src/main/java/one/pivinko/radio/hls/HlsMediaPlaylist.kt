/*
 * Holds one parsed media playlist: its starting sequence numbers and ordered segments.
 */
package one.pivinko.radio.hls

data class HlsMediaPlaylist(
    val mediaSequence: Long,
    val discontinuitySequence: Long,
    val segments: List<RemoteHlsSegment>,
)
