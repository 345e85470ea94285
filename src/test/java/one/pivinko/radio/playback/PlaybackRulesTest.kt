/*
 * Tests the playback rules that need no running service: wrap-around station selection, the player
 * wrapper that adds catalog navigation, track titles read from ID3 frames, the reload policy for
 * the local playlist, and the remaining-duration calculation.
 */
package one.pivinko.radio.playback

import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import com.google.common.collect.ImmutableList
import one.pivinko.radio.hls.PlaybackStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * Three stations with ids "a", "b", "c" and names "A", "B", "C".
     */
    private val stations = listOf("a", "b", "c").map { PlaybackStation(it, it.uppercase(), "src", "http://x/$it.m3u8") }

    @Test
    fun navigationWrapsBothWaysAndStartsFromTheEndsForAnUnknownStation() {
        // Worked cases: stepping -1 from the first station gives the last, stepping +1 from the
        // last gives the first, an unknown id starts at the first going forward, and a null id
        // starts at the last going backward.
        assertEquals("c", StationNavigationPolicy.select(stations, "a", -1)?.id)
        assertEquals("a", StationNavigationPolicy.select(stations, "c", 1)?.id)
        assertEquals("a", StationNavigationPolicy.select(stations, "zzz", 1)?.id)
        assertEquals("c", StationNavigationPolicy.select(stations, null, -1)?.id)
        assertNull(StationNavigationPolicy.select(emptyList(), "a", 1))
    }

    @Test
    fun navigationPlayerOffersCatalogCommandsAndNavigatesOnlyWithACatalog() {
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        val navigated = mutableListOf<String>()
        var current: PlaybackStation? = stations[0]
        // Both wrappers share one ExoPlayer and differ only in their catalog. The last argument
        // records each station they navigate to.
        val withCatalog = StationNavigationPlayer(player, stations, { current }, { navigated += it.id })
        val without = StationNavigationPlayer(player, emptyList(), { current }, { navigated += it.id })

        assertTrue(withCatalog.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) && withCatalog.hasPreviousMediaItem())
        assertTrue(withCatalog.availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
        assertTrue(withCatalog.availableCommands.contains(Player.COMMAND_PLAY_PAUSE))
        // seekToPrevious from "a" gives "c", and seekToNextMediaItem from "a" gives "b". With no
        // current station, seekToNext starts at the first, "a".
        withCatalog.seekToPrevious()
        withCatalog.seekToNextMediaItem()
        current = null
        withCatalog.seekToNext()
        assertEquals(listOf("c", "b", "a"), navigated)

        assertFalse(without.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) || without.hasNextMediaItem())
        assertFalse(without.availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM))
        without.seekToNext()
        current = stations[0]
        // A one-station catalog whose current station is that station navigates nowhere, so the
        // count stays 3.
        StationNavigationPlayer(player, stations.take(1), { current }, { navigated += it.id }).seekToNext()
        assertEquals(3, navigated.size)
        player.release()
    }

    @Test
    fun titleComesFromTit2OrTt2SkippingStationNameAndBrandWhateverTheSpacingOrCase() {
        fun frame(id: String, value: String) = TextInformationFrame(id, null, ImmutableList.of(value))
        // Both TIT2 values are rejected, the station name despite its spacing and case and the
        // brand title as well, and the TPE1 artist frame is never taken as a title.
        val skipped = Metadata(frame("TIT2", "  station   NAME "), frame("TIT2", "pivinko play  2.0"), frame("TPE1", "Artist"))

        assertNull(NowPlayingMetadata.verifiedTrackTitle(skipped, "Station Name"))
        // A title that equals the station name is skipped, and the TT2 value is trimmed.
        assertEquals("Song", NowPlayingMetadata.verifiedTrackTitle(Metadata(frame("TIT2", "Station Name"), frame("TT2", " Song ")), "Station Name"))
    }

    @Test
    fun reloadOnlyForANewStationOrPlaylistOrWhenForced() {
        // Loads happen on the first call, on a new playlist URI, once after a forced request, and
        // again after reset; a repeated station and URI returns false.
        val policy = LocalPlaylistReloadPolicy()
        assertTrue(policy.shouldLoad("a", "file:/a.m3u8"))
        assertFalse(policy.shouldLoad("a", "file:/a.m3u8"))
        assertTrue(policy.shouldLoad("a", "file:/a2.m3u8"))
        policy.requestForcedReload()
        assertTrue(policy.shouldLoad("a", "file:/a2.m3u8"))
        assertFalse(policy.shouldLoad("a", "file:/a2.m3u8"))
        policy.reset()
        assertTrue(policy.shouldLoad("a", "file:/a2.m3u8"))
    }

    @Test
    fun remainingDurationIsUnknownWithoutADurationAndNeverNegative() {
        // An unset duration or a negative position gives null. A position past the duration gives
        // 0 rather than -2000, and otherwise the result is duration minus position, e.g. 30000 -
        // 25000 = 5000.
        assertNull(remainingDurationMs(C.TIME_UNSET, 0, C.TIME_UNSET))
        assertNull(remainingDurationMs(30_000, -1, C.TIME_UNSET))
        assertEquals(0L, remainingDurationMs(30_000, 32_000, C.TIME_UNSET))
        assertEquals(5_000L, remainingDurationMs(30_000, 25_000, C.TIME_UNSET))
    }
}
