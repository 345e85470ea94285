/*
 * Tests LocalPlaylistWriter: rendering stored segments as an HLS media playlist, skipping a write
 * whose content has not changed, and pruning the station directories under its root.
 */
package one.pivinko.radio.hls

import java.io.File
import java.nio.file.Files
import one.pivinko.radio.storage.BufferSegmentEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalPlaylistWriterTest {
    private val root = Files.createTempDirectory("playlists").toFile()
    private val writer = LocalPlaylistWriter(root)

    /**
     * Station "st/1", with a local path of "/data/<sequence>.ts" and a byte count of 188.
     */
    private fun segment(sequence: Long, generation: Long, durationMs: Long) =
        BufferSegmentEntity("st/1", "src", sequence, generation, durationMs, "u", "/data/$sequence.ts", "h", 188)

    @Test
    fun rendersTagsCapsTheStartOffsetAndMarksAGenerationChange() {
        // The input is out of order, and the output is sorted 6, 7, 8. The segments total 425.9 s,
        // yet the start offset stays at -300.000, the longest segment. The generation change from
        // 0 to 1 puts a DISCONTINUITY before 8.
        val text = writer.render(
            listOf(segment(8, 1, 120_000), segment(6, 0, 5_900), segment(7, 0, 300_000)),
        )

        assertEquals(
            """
            #EXTM3U
            #EXT-X-VERSION:3
            #EXT-X-TARGETDURATION:300
            #EXT-X-START:TIME-OFFSET=-300.000,PRECISE=YES
            #EXT-X-MEDIA-SEQUENCE:6
            #EXT-X-DISCONTINUITY-SEQUENCE:0
            #EXTINF:5.900,
            file:/data/6.ts
            #EXTINF:300.000,
            file:/data/7.ts
            #EXT-X-DISCONTINUITY
            #EXTINF:120.000,
            file:/data/8.ts
            
            """.trimIndent(),
            text,
        )
    }

    @Test
    fun unchangedContentIsNotRewrittenAndDiscardKeepsOneStation() {
        val segments = listOf(segment(1, 0, 2_000))
        val first = writer.write(segments)!!
        assertTrue(first.changed)
        // The slash in "st/1" becomes an underscore in the directory name.
        assertEquals(File(root, "st_1/local-index.m3u8"), first.file)
        assertFalse(writer.write(segments)!!.changed)

        File(root, "other").mkdirs()
        File(root, "note.txt").writeText("kept")
        // Other station directories go, while "st_1" and the plain file at the root stay.
        writer.discardAllExcept("st/1")
        assertEquals(setOf("st_1", "note.txt"), root.list()!!.toSet())
    }
}
