/*
 * One media segment, keyed by sequence and discontinuity generation, with its duration.
 */
package one.pivinko.radio.buffer

data class BufferedSegment(
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
)
