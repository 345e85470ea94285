/*
 * Classifies the buffer by its longest contiguous run: Ready once that run's total duration
 * reaches the minimum, otherwise Insufficient, or Empty when no segment has positive duration.
 */
package one.pivinko.radio.buffer

class ContiguousBufferManager(
    private val minimumDurationMs: Long = PLAYBACK_START_THRESHOLD_MS,
) : BufferManager {
    override var state: BufferState = BufferState.Empty
        private set

    override fun updateIndex(segments: List<BufferedSegment>): BufferState {
        val longestRun = contiguousRuns(segments).maxOfOrNull { run -> run.sumOf { it.durationMs } } ?: 0L
        state = when {
            segments.none { it.durationMs > 0 } -> BufferState.Empty
            longestRun >= minimumDurationMs -> BufferState.Ready(longestRun)
            else -> BufferState.Insufficient(longestRun)
        }
        return state
    }
}
