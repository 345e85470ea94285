/*
 * Pins down the buffer rules through worked sequences of 2 s segments. contiguousRuns sorts,
 * de-duplicates and splits segments into runs. ContiguousBufferManager reports Ready once the
 * longest run holds 12 s. RetainedWindowPolicy keeps the newest run back to a time window, and
 * ExponentialReconnectController spaces reconnect attempts.
 */
package one.pivinko.radio.buffer

import org.junit.Assert.assertEquals
import org.junit.Test

class BufferRulesTest {
    /**
     * Each pair is (sequence, discontinuity generation), and all segments share one duration.
     */
    private fun segments(vararg keys: Pair<Long, Long>, durationMs: Long = 2_000) =
        keys.map { (sequence, generation) -> BufferedSegment(sequence, generation, durationMs) }

    @Test
    fun runsSplitAtGapsJoinOneDiscontinuityStepAndDropZeroDurationsAndRepeats() {
        val runs = contiguousRuns(
            segments(6L to 0L, 5L to 0L, 6L to 0L, 7L to 1L, 8L to 3L, 10L to 3L) + BufferedSegment(9, 3, 0),
        )
        // Sorted and de-duplicated, 5 and 6 join 7 because the generation rises by one; 8 splits
        // off because it rises by two. 9 is dropped for zero duration, which leaves a gap before
        // 10.
        assertEquals(listOf(listOf(5L, 6L, 7L), listOf(8L), listOf(10L)), runs.map { run -> run.map { it.sequence } })
    }

    @Test
    fun readyFromTwelveSecondsOfTheLongestRunInclusive() {
        val manager = ContiguousBufferManager()
        assertEquals(BufferState.Empty, manager.updateIndex(listOf(BufferedSegment(1, 0, 0))))
        // The runs 1–2 (10 s) and 4–5 (9 s) are separated by the gap at 3; the longest run counts,
        // 10 s.
        assertEquals(BufferState.Insufficient(10_000), manager.updateIndex(segments(1L to 0L, 2L to 0L, 4L to 0L, durationMs = 5_000) + BufferedSegment(5, 0, 4_000)))
        // Three 4 s segments make exactly 12 s, and 12 s already counts as Ready.
        assertEquals(BufferState.Ready(12_000), manager.updateIndex(segments(1L to 0L, 2L to 0L, 3L to 0L, durationMs = 4_000)))
        assertEquals(BufferState.Ready(12_000), manager.state)
    }

    @Test
    fun retainedWindowKeepsTheNewestRunOvershootingByOneSegment() {
        val policy = RetainedWindowPolicy(retainedMs = 5_000)
        val all = segments(1L to 0L, 3L to 0L, 4L to 0L, 5L to 0L, 6L to 0L)
        // The newest run is 3–6. 6 and 5 make 4 s, under 5 s, so 4 is kept too, and then 1 and 3
        // become evictable.
        assertEquals(listOf(4L, 5L, 6L), policy.retainedWindow(all).map { it.sequence })
        assertEquals(listOf(1L, 3L), policy.evictableAfterSuccessfulNewerSnapshot(all).map { it.sequence })
        // The newest run 3–4 holds only 4 s, under the 5 s window, so nothing is evictable.
        assertEquals(emptyList<BufferedSegment>(), policy.evictableAfterSuccessfulNewerSnapshot(segments(1L to 0L, 3L to 0L, 4L to 0L)))
    }

    @Test
    fun reconnectRetriesAtOnceThenBacksOffToTheCapAndResetsAfterSuccess() {
        val controller = ExponentialReconnectController()
        // The first loss reconnects at once; later losses wait 1, 2, then at most 3 s, and a
        // success starts the count over.
        assertEquals(ReconnectAction.ReconnectImmediately, controller.onConnectionLost())
        assertEquals(
            listOf(1_000L, 2_000L, 3_000L, 3_000L),
            (1..4).map { (controller.onConnectionLost() as ReconnectAction.ScheduleRetry).delayMs },
        )
        controller.onConnectionEstablished()
        assertEquals(ReconnectAction.ReconnectImmediately, controller.onConnectionLost())
    }
}
