/*
 * Tests FileVerifiedSegmentStore: bodies that are not MPEG-TS are rejected without leaving files
 * or rows, recover() drops partial files and rows whose file content changed, and two sources of
 * one station keep separate files.
 */
package one.pivinko.radio.storage

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import one.pivinko.radio.hls.MemorySegmentIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileVerifiedSegmentStoreTest {
    private val root = Files.createTempDirectory("segments").toFile()
    private val index = MemorySegmentIndex()
    private val store = FileVerifiedSegmentStore(root, index)
    /**
     * Two 188-byte packets with 0x47 at offsets 0 and 188 and ones elsewhere.
     */
    private val packets = ByteArray(376) { if (it % 188 == 0) 0x47 else 1 }

    private fun write(sequence: Long, body: ByteArray, source: String = "src") = runBlocking {
        // Every segment is generation 0 and 2000 ms long, stored for station "st" under the temp
        // root.
        store.write(SegmentToStore("st", source, sequence, 0, 2_000, "http://x/$sequence.ts"), body.inputStream())
    }

    @Test
    fun aBodyThatIsNotTransportStreamIsRejectedWithoutLeavingFiles() {
        // 375 bytes is not a whole number of 188-byte packets.
        assertNull(write(1, packets.copyOf(375)))
        // The second packet loses its sync byte.
        assertNull(write(2, packets.copyOf().also { it[188] = 0 }))
        assertEquals(emptyList<String>(), File(root, "st").list()!!.toList())
        assertEquals(emptySet<Long>(), index.rows.keys)
    }

    @Test
    fun recoverDeletesPartialFilesAndRowsWhoseFileChanged() = runBlocking {
        val kept = write(1, packets)!!
        val changed = write(2, packets)!!
        // Overwriting the file keeps its size but changes its content, so it no longer matches the
        // stored hash.
        File(changed.localPath).writeBytes(packets.copyOf().also { it[5] = 2 })
        // A leftover ".partial" file, as an unfinished write would leave.
        val partial = File(root, "st/3-0.ts.partial").apply { writeBytes(packets) }

        assertEquals(listOf(kept), store.recover())
        assertEquals(setOf(1L), index.rows.keys)
        assertFalse(File(changed.localPath).exists() || partial.exists())
    }

    @Test
    fun twoSourcesOfOneStationKeepTheirOwnFiles() {
        val main = write(1, packets)!!
        write(1, packets.copyOf().also { it[5] = 2 }, source = "backup")!!
        // The backup source's different bytes for the same station and sequence did not overwrite
        // the main file.
        assertTrue(FileVerifiedSegmentStore.verifyFile(File(main.localPath), main.byteCount, main.sha256))
    }
}
