/*
 * Tests StationListViewModel against the served station list: wrap-around previous and next that
 * start playback, favorites that are toggled, saved, played and removed, and playing the saved
 * station when the list cannot be loaded. Playback starts are observed through the station id in
 * the shared status repository. Each test begins with a reset status, a saved intent that says not
 * to play and no favorites, and ends by destroying the service.
 */
package one.pivinko.radio.ui

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import one.pivinko.radio.AppHost
import one.pivinko.radio.BuildConfig
import one.pivinko.radio.api.PublicStationApi
import one.pivinko.radio.api.resolveStationHlsUri
import one.pivinko.radio.playback.PlaybackStatus
import one.pivinko.radio.playback.PlaybackStatusRepository
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import one.pivinko.radio.storage.LastPlayIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StationListViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private val preferences = DataStorePlaybackPreferences(app)
    private val startedStationId get() = PlaybackStatusRepository.status.value.stationId

    @Before
    fun clearState() = runBlocking {
        PlaybackStatusRepository.update(PlaybackStatus())
        preferences.saveLastPlayIntent(LastPlayIntent(null, shouldPlay = false))
        preferences.saveFavoriteStationIds(emptySet())
    }

    @After
    fun stop() = host.destroyService()

    /**
     * Starts the server only for the test body, waits for a non-empty list, and stops the server
     * in finally even when an assertion fails.
     */
    private fun loadedFromServer(test: (StationListViewModel) -> Unit) {
        val server = AppHost.startServer()
        try {
            val viewModel = StationListViewModel(PublicStationApi(BuildConfig.PLAY2_BASE_URL), preferences)
            host.waitUntil("the list") { viewModel.state.value.stations.isNotEmpty() }
            test(viewModel)
        } finally {
            server.stop()
        }
    }

    @Test
    fun previousAndNextWrapAroundTheListAndStartTheStation() = loadedFromServer { viewModel ->
        assertEquals("rock", viewModel.state.value.selectedStationId)

        // From the first station, "rock", previous wraps to the last, "sport", and starts it.
        viewModel.previous(app)
        host.waitUntil("the last station started") { startedStationId == "sport" }
        assertEquals("sport", viewModel.state.value.selectedStationId)

        viewModel.next(app)
        host.waitUntil("the first station started") { startedStationId == "rock" }
        assertEquals("rock", viewModel.state.value.selectedStationId)
    }

    @Test
    fun favoritesToggleOnAndOffPlayAndRemoveAndAreKept() = loadedFromServer { viewModel ->
        val saved = { runBlocking { preferences.favoriteStationIds.first() } }
        // Toggles "rock" on. "jazz" is then toggled on and off again, leaving only "rock" saved.
        viewModel.toggleFavorite()
        viewModel.select(viewModel.state.value.stations.first { it.id == "jazz" })
        viewModel.toggleFavorite()
        viewModel.toggleFavorite()
        host.waitUntil("the favorites saved") { saved() == setOf("rock") }
        assertEquals(listOf("rock"), viewModel.favoriteStations().map { it.id })

        viewModel.playFavorite(app, viewModel.favoriteStations().single())
        host.waitUntil("the favorite started") { startedStationId == "rock" }

        // Removal takes the id directly, whatever station is selected.
        viewModel.removeFavorite("rock")
        host.waitUntil("the favorite removed") { saved().isEmpty() }
        assertEquals(emptyList<Any>(), viewModel.favoriteStations())
    }

    @Test
    fun withTheListUnreachableThePlayButtonStartsTheSavedStation() {
        // The saved station is marked not playing, and no server is started, so loading the list
        // fails.
        runBlocking {
            preferences.saveLastPlayIntent(
                LastPlayIntent("rock", false, "Pivinko Rock", "rock-main", resolveStationHlsUri(BuildConfig.PLAY2_BASE_URL, "hls/rock/live.m3u8")),
            )
        }
        val viewModel = StationListViewModel(PublicStationApi(BuildConfig.PLAY2_BASE_URL), preferences)
        host.waitUntil("the error and the saved station") {
            viewModel.state.value.error != null && viewModel.state.value.offlineStation != null
        }

        // With no list, toggling playback starts the saved offline station.
        viewModel.togglePlayback(app)
        host.waitUntil("the saved station started") { startedStationId == "rock" }
    }
}
