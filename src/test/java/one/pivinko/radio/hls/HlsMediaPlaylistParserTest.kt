/*
 * Checks that HlsMediaPlaylistParser numbers segments from EXT-X-MEDIA-SEQUENCE and
 * EXT-X-DISCONTINUITY-SEQUENCE, and resolves segment URIs against the playlist URI. It also checks
 * that text not starting with #EXTM3U is rejected.
 */
package one.pivinko.radio.hls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HlsMediaPlaylistParserTest {
    @Test
    fun numbersSegmentsAcrossADiscontinuity() {
        val text = """
            #EXTM3U
            #EXT-X-TARGETDURATION:10
            #EXT-X-MEDIA-SEQUENCE:41
            #EXT-X-DISCONTINUITY-SEQUENCE:3
            #EXTINF:9.97,
            s41.ts
            #EXT-X-DISCONTINUITY
            #EXTINF:10,
            https://cdn.example/s42.ts
        """.trimIndent()

        // The relative s41.ts resolves against the playlist URI; the absolute URI is kept as it
        // is.
        val playlist = HlsMediaPlaylistParser.parse(text, "https://radio.example/live/a/index.m3u8")

        assertEquals(41L, playlist.mediaSequence)
        assertEquals(3L, playlist.discontinuitySequence)
        // EXTINF 9.97 becomes 9_970 ms, and the discontinuity tag raises the generation from 3 to
        // 4 for the segment after it.
        assertEquals(
            listOf(
                RemoteHlsSegment(41, 3, 9_970, "https://radio.example/live/a/s41.ts"),
                RemoteHlsSegment(42, 4, 10_000, "https://cdn.example/s42.ts"),
            ),
            playlist.segments,
        )
    }

    @Test
    fun rejectsTextThatIsNotAPlaylist() {
        assertThrows(IllegalArgumentException::class.java) {
            // The #EXTM3U tag on the second line does not count; the playlist must start with it.
            HlsMediaPlaylistParser.parse("<html>\n#EXTM3U\n", "https://radio.example/index.m3u8")
        }
    }
}
