/*
 * Holds one buffered segment's sequence number, discontinuity generation and duration in
 * milliseconds.
 */
package one.pivinko.radio.hls

data class VerifiedBufferSegment(
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
)
