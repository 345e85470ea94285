/*
 * Tests HlsTimeshiftEngine against a scripted network and an in-memory segment index, checking
 * which segments it fetches, stores and evicts, and which event it sends for a body that is not
 * MPEG-TS. The network object builds a playlist from the mutable `remote` range and serves
 * `body(sequence)` for each segment, recording every requested sequence in `fetched`. A test
 * changes `remote` or `body` and then advances virtual time so the engine's next poll sees the
 * change. Each engine gets a fresh temp root shared by its store and playlist writer, and a 6 s
 * retained window.
 */
package one.pivinko.radio.hls

import java.io.ByteArrayInputStream
import java.nio.file.Files
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.BufferSegmentEntity
import one.pivinko.radio.storage.FileVerifiedSegmentStore
import one.pivinko.radio.storage.SegmentIndex
import org.junit.Assert.assertEquals
import org.junit.Test

/** An index in memory for one station and source, keyed by sequence. */
class MemorySegmentIndex : SegmentIndex {
    /**
     * Keyed by sequence alone, so keys iterate in ascending order and a second row with the same
     * sequence replaces the first, whatever its station or source.
     */
    val rows = sortedMapOf<Long, BufferSegmentEntity>()
    /**
     * The station filter keeps the ascending sequence order of the sorted map.
     */
    override suspend fun readyForStation(stationId: String) = rows.values.filter { it.stationId == stationId }
    override suspend fun allReady() = rows.values.toList()
    override suspend fun upsertReady(segment: BufferSegmentEntity) { rows[segment.sequence] = segment }
    override suspend fun delete(segment: BufferSegmentEntity) { rows.remove(segment.sequence) }
}

@OptIn(ExperimentalCoroutinesApi::class)
class HlsTimeshiftEngineTest {
    private val index = MemorySegmentIndex()
    /**
     * Sequences in the order the engine requested them, repeats included, so a refetch shows up as
     * a second entry.
     */
    private val fetched = mutableListOf<Long>()
    private val events = mutableListOf<TimeshiftEvent>()
    /**
     * The range of sequences the playlist lists; its first value becomes EXT-X-MEDIA-SEQUENCE,
     * e.g. 0..3 gives MEDIA-SEQUENCE 0 and entries 0.ts to 3.ts, 2 s each.
     */
    private var remote = 0..3
    /**
     * Two 188-byte packets, each beginning with the 0x47 sync byte at offsets 0 and 188, zeros
     * elsewhere.
     */
    private var body: (Long) -> ByteArray = { ByteArray(376) { if (it % 188 == 0) 0x47 else 0 } }
    private val network = object : HlsNetwork {
        override suspend fun playlist(uri: String) = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:${remote.first}\n" +
            remote.joinToString("") { "#EXTINF:2,\n$it.ts\n" }
        // Parses the sequence from the last path part, e.g. ".../3.ts" gives 3, and records it
        // before returning the body.
        override suspend fun segment(uri: String) =
            uri.substringAfterLast('/').removeSuffix(".ts").toLong().let { fetched += it; ByteArrayInputStream(body(it)) }
    }

    private fun engine(scope: kotlinx.coroutines.CoroutineScope): HlsTimeshiftEngine {
        val root = Files.createTempDirectory("engine").toFile()
        return HlsTimeshiftEngine(
            scope, index, FileVerifiedSegmentStore(root, index), network, LocalPlaylistWriter(root), { events += it },
            retention = RetainedWindowPolicy(retainedMs = 6_000),
        ).also { it.start(PlaybackStation("st", "Station", "src", "http://radio.example/st/live.m3u8")) }
    }

    @Test
    fun storesNewSegmentsOnceAndEvictsOnlyAfterTheRemoteAdvanced() = runTest {
        // backgroundScope cancels the engine's polling loop when the test ends.
        val engine = engine(backgroundScope)
        // Runs the first poll without moving virtual time.
        runCurrent()
        assertEquals(listOf(0L, 1L, 2L, 3L), fetched)
        // Segment 0 was fetched but is absent from the index, so only the newest three of the four
        // 2 s segments remain within the 6 s window.
        assertEquals(listOf(1L, 2L, 3L), index.rows.keys.toList())

        // The same remote list: only the evicted key is fetched again, and nothing is evicted.
        advanceTimeBy(2_001)
        // Just past 2 s, the next poll runs against the same list and fetches only 0 again.
        assertEquals(listOf(0L, 1L, 2L, 3L, 0L), fetched)
        assertEquals(listOf(0L, 1L, 2L, 3L), index.rows.keys.toList())

        // The remote window slides by one, so 4 is the only new sequence and 0 and 1 are no longer
        // listed.
        remote = 1..4
        advanceTimeBy(2_000)
        assertEquals(listOf(0L, 1L, 2L, 3L, 0L, 4L), fetched)
        assertEquals(listOf(2L, 3L, 4L), index.rows.keys.toList())
        engine.stop()
    }

    @Test
    fun aRejectedBodyIsAFetchError() = runTest {
        // An HTML body has no sync bytes at packet boundaries.
        body = { "<html>".toByteArray() }
        val engine = engine(backgroundScope)
        runCurrent()
        assertEquals(TimeshiftEvent.FetchError("st", "Rejected invalid MPEG-TS segment"), events.last())
        // The rejected segment leaves no row behind.
        assertEquals(emptySet<Long>(), index.rows.keys)
        engine.stop()
    }
}
