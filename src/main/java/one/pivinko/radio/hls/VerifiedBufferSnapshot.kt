/*
 * Captures a station's buffered segments with their total duration and byte count; empty() builds
 * the zero-length snapshot for a station.
 */
package one.pivinko.radio.hls

data class VerifiedBufferSnapshot(
    val stationId: String,
    val sourceId: String,
    val segments: List<VerifiedBufferSegment>,
    val durationMs: Long,
    val byteCount: Long,
) {
    /**
     * Computed from the list on each read, so it always matches segments.
     */
    val segmentCount: Int
        get() = segments.size

    companion object {
        fun empty(station: PlaybackStation): VerifiedBufferSnapshot {
            return VerifiedBufferSnapshot(
                stationId = station.id,
                sourceId = station.sourceId,
                segments = emptyList(),
                durationMs = 0L,
                byteCount = 0L,
            )
        }
    }
}
