package one.pivinko.radio.buffer

/**
 * Classifies a segment index by how much contiguous audio it holds.
 */
interface BufferManager {
    val state: BufferState

    /** Updates the segment index and returns the resulting buffer state. */
    fun updateIndex(segments: List<BufferedSegment>): BufferState
}
