/*
 * Defines the contract for reporting buffer state, and groups segments into runs of consecutive
 * sequence numbers that the buffer and retention policies measure.
 */
package one.pivinko.radio.buffer

interface BufferManager {
    val state: BufferState

    /** Updates the segment index and returns the resulting buffer state. */
    fun updateIndex(segments: List<BufferedSegment>): BufferState
}

const val PLAYBACK_START_THRESHOLD_MS: Long = 12_000

const val RETAINED_BUFFER_MS: Long = 300_000

internal fun contiguousRuns(segments: List<BufferedSegment>): List<List<BufferedSegment>> {
    // Segments without positive duration are dropped, and for a repeated (sequence, generation)
    // key only the first is kept; sorting then lets runs form in a single pass.
    val ordered = segments
        .filter { it.durationMs > 0 }
        .distinctBy { it.sequence to it.discontinuityGeneration }
        .sortedWith(compareBy<BufferedSegment> { it.sequence }.thenBy { it.discontinuityGeneration })
    if (ordered.isEmpty()) return emptyList()

    val runs = mutableListOf<MutableList<BufferedSegment>>()
    var current = mutableListOf(ordered.first())
    for (segment in ordered.drop(1)) {
        val previous = current.last()
        // Each segment needs the next sequence number, and its generation may stay the same or
        // rise by one, so sequences 4, 5 and 7 form the runs [4, 5] and [7].
        val contiguous = segment.sequence == previous.sequence + 1 &&
            (
                segment.discontinuityGeneration == previous.discontinuityGeneration ||
                    segment.discontinuityGeneration == previous.discontinuityGeneration + 1
                )
        if (contiguous) current.add(segment) else {
            runs.add(current)
            current = mutableListOf(segment)
        }
    }
    runs.add(current)
    return runs
}
