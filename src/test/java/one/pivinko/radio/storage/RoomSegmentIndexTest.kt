/*
 * Tests RoomSegmentIndex on a real Room database: upsert keys on station, source, sequence and
 * generation, and reads come back ordered by station and then sequence.
 */
package one.pivinko.radio.storage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomSegmentIndexTest {
    /**
     * Every row is source "src", generation 0 and 2000 ms, with a path built from station and
     * sequence.
     */
    private fun row(station: String, sequence: Long, path: String = "/$station/$sequence.ts") =
        BufferSegmentEntity(station, "src", sequence, 0, 2_000, "http://x/$sequence.ts", path, "hash", 188)

    @Test
    fun upsertReplacesByStationSourceAndSequenceAndReadsBackInOrder() = runBlocking {
        val database = BufferIndexDatabase.open(RuntimeEnvironment.getApplication())
        val index = RoomSegmentIndex(database.bufferIndexDao())

        listOf(row("a", 7), row("b", 1), row("a", 5), row("a", 6)).forEach { index.upsertReady(it) }
        // Replaces row a/6 instead of adding a second one, and the replacement's path is the one
        // read back.
        index.upsertReady(row("a", 6, path = "/a/6-again.ts"))
        index.delete(row("a", 7))

        assertEquals(listOf(5L, 6L), index.readyForStation("a").map { it.sequence })
        assertEquals("/a/6-again.ts", index.readyForStation("a")[1].localPath)
        // Ordered by station, then by sequence.
        assertEquals(listOf("a" to 5L, "a" to 6L, "b" to 1L), index.allReady().map { it.stationId to it.sequence })

        // Another source's segment under the same station, sequence and generation stays.
        index.upsertReady(row("b", 1).copy(sourceId = "backup"))
        // Deleting the "src" row leaves the "backup" row with the same station, sequence and
        // generation, so the source is part of the key.
        index.delete(row("b", 1))
        assertEquals(listOf("backup"), index.readyForStation("b").map { it.sourceId })
        database.close()
    }
}
