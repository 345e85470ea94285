/*
 * Carries a segment's station, source, ordering and duration data, plus its source URI.
 */
package one.pivinko.radio.storage

data class SegmentToStore(
    val stationId: String,
    val sourceId: String,
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
    val sourceUri: String,
)
