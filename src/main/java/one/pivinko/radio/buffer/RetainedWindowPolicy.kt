/*
 * Keeps the newest stretch of audio, taken from the last contiguous run in sequence order, and
 * lists the other segments as evictable once that window is full.
 */
package one.pivinko.radio.buffer

class RetainedWindowPolicy(
    private val retainedMs: Long = RETAINED_BUFFER_MS,
) {
    fun retainedWindow(segments: List<BufferedSegment>): List<BufferedSegment> {
        val latestRun = contiguousRuns(segments).lastOrNull() ?: return emptyList()
        var duration = 0L
        var firstRetained = latestRun.lastIndex
        // Walks back from the newest segment until retainedMs is reached, and keeps the segment
        // that crosses the limit, so the window can run slightly over.
        while (firstRetained >= 0 && duration < retainedMs) {
            duration += latestRun[firstRetained].durationMs
            firstRetained -= 1
        }
        return latestRun.drop(firstRetained + 1)
    }

    fun evictableAfterSuccessfulNewerSnapshot(
        segments: List<BufferedSegment>,
    ): List<BufferedSegment> {
        val retained = retainedWindow(segments)
        // Nothing is evictable until the window holds the full retained duration. After that,
        // everything outside it is returned, including zero-duration segments and older runs.
        if (retained.sumOf { it.durationMs } < retainedMs) return emptyList()
        val protectedKeys = retained.map { it.sequence to it.discontinuityGeneration }.toSet()
        return segments.filterNot {
            (it.sequence to it.discontinuityGeneration) in protectedKeys
        }
    }

    fun evictableAfterSnapshotError(): List<BufferedSegment> = emptyList()
}
