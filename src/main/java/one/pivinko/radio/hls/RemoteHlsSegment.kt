/*
 * Describes one remote HLS segment, its place in sequence and its length.
 */
package one.pivinko.radio.hls

data class RemoteHlsSegment(
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
    val uri: String,
)
