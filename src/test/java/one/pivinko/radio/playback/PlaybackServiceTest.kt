/*
 * Robolectric end-to-end tests of PlaybackService, started through its static entry points, the
 * controller and the view model, against the server from AppHost.startServer and the station list
 * it serves. Each test waits on shared state: the status, buffer and telemetry repositories, the
 * DataStore preferences, the foreground notification, and the service's private player field read
 * by reflection. Before each test the status is reset, the saved intent says not to play and the
 * volume is full. Afterwards the service is destroyed and the server stopped.
 */
package one.pivinko.radio.playback

import android.app.Notification
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import one.pivinko.radio.AppHost
import one.pivinko.radio.BuildConfig
import one.pivinko.radio.api.PublicStationApi
import one.pivinko.radio.api.resolveStationHlsUri
import one.pivinko.radio.hls.shouldRebuildVerifiedPlaylistFor
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import one.pivinko.radio.storage.LastPlayIntent
import one.pivinko.radio.ui.StationListViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private val server = AppHost.startServer()
    private val preferences = DataStorePlaybackPreferences(app)
    /**
     * Property initializers run in declaration order, so the server is already started when this
     * blocking fetch runs.
     */
    private val stations = runBlocking { PublicStationApi(BuildConfig.PLAY2_BASE_URL).stations() }
    private val rock = stations.first()
    private val status get() = PlaybackStatusRepository.status.value
    /**
     * Read afresh on every access from whichever service instance is current, and fails if no
     * service exists.
     */
    private val player get() = ReflectionHelpers.getField<Player>(requireNotNull(host.service), "player")

    @Before
    fun clearState() = runBlocking {
        PlaybackStatusRepository.update(PlaybackStatus())
        preferences.saveLastPlayIntent(LastPlayIntent(null, shouldPlay = false))
        preferences.saveVolume(1f)
    }

    @After
    fun stop() {
        host.destroyService()
        // Some tests have already stopped the server themselves.
        runCatching { server.stop() }
    }

    private fun playing(stationId: String) = status.stationId == stationId && status.phase == PlaybackPhase.PLAYING

    @Test
    fun playsTheVerifiedLocalPlaylistWithStreamTitlesThenStopKeepsTheBuffer() {
        PlaybackService.startStation(app, rock)
        // Delivers the queued start intent. The status is BUFFERING straight after, before any
        // segment plays.
        host.deliverServiceIntents()
        assertEquals(PlaybackPhase.BUFFERING, status.phase)

        host.waitUntil("a stream title while playing") { playing(rock.id) && status.trackTitle != null }
        // The player plays the local verified playlist, not the remote live URI.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/rock/local-index.m3u8"))
        assertTrue(VerifiedBufferStatusRepository.status.value!!.durationMs >= 12_000)
        // The title comes from the stream's metadata, not the station name, and it is copied into
        // the media item.
        assertNotEquals(rock.name, status.trackTitle)
        assertEquals(status.trackTitle, player.currentMediaItem!!.mediaMetadata.title.toString())
        val notification = shadowOf(host.service).lastForegroundNotification
        // The notification title stays the station name while the track title changes.
        assertEquals(rock.name, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        PlaybackService.stop(app)
        host.waitUntil("the service to stop itself") { host.service == null }
        assertEquals(PlaybackStatus(rock.id, PlaybackPhase.STOPPED, "Zastaveno · offline buffer zůstává uložený", rock.name), status)
        assertFalse(runBlocking { preferences.lastPlayIntent.first() }.shouldPlay)
        // The buffered .ts files stay on disk after the stop.
        assertTrue(File(app.filesDir, "verified-hls/rock").list()!!.count { it.endsWith(".ts") } >= 6)
    }

    @Test
    fun aStationStartedRightAfterAStopKeepsItsNotificationServiceAndSavedIntent() {
        val jazz = stations[1]
        PlaybackService.startStation(app, rock)
        host.deliverServiceIntents()
        // The stop's save is held back until the next start has arrived, as when the two come in
        // quick succession.
        val saves = ReflectionHelpers.getField<Mutex>(host.service, "lastPlayIntentLock")
        // Holding the lock keeps the stop's save of the intent waiting until the jazz start has
        // been delivered.
        runBlocking { saves.lock() }
        PlaybackService.stop(app)
        PlaybackService.startStation(app, jazz)
        host.deliverServiceIntents()
        saves.unlock()
        // After unlocking, the stop's held save does not end the jazz notification or overwrite
        // the saved jazz intent.
        host.waitUntil("the new station playing") { playing(jazz.id) }

        val service = shadowOf(host.service)
        assertEquals(jazz.name, service.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertFalse(service.isForegroundStopped)
        val saved = runBlocking { preferences.lastPlayIntent.first() }
        assertEquals(jazz.id to true, saved.stationId to saved.shouldPlay)
    }

    @Test
    fun volumeIsClampedSavedAppliedWhilePlayingAndAtTheNextStart() {
        val viewModel = StationListViewModel(PublicStationApi(BuildConfig.PLAY2_BASE_URL), preferences)
        PlaybackService.startStation(app, rock)
        host.waitUntil("buffering") { viewModel.state.value.playbackPhase == PlaybackPhase.BUFFERING }

        // -0.5 is clamped to 0, applied to the live player and saved.
        viewModel.setVolume(app, -0.5f)
        host.waitUntil("the player's volume") { player.volume == 0f }
        assertEquals(0f, runBlocking { preferences.volume.first() })

        host.destroyService()
        PlaybackService.startStation(app, rock)
        // A new service after destruction starts at the saved volume 0.
        host.waitUntil("the saved volume at start") { host.service != null && player.volume == 0f }
    }

    @Test
    fun restoreStartsTheSavedStationAndWithoutOneTheServiceStopsItself() {
        // Delivering the intent creates the service, which has to stop itself.
        PlaybackService.requestRestore(app)
        host.waitUntil("the service to stop itself") { host.service == null }

        runBlocking {
            // With a full intent saved, including the resolved HLS URI, a restore starts buffering
            // that station.
            preferences.saveLastPlayIntent(
                LastPlayIntent(rock.id, true, rock.name, rock.sourceId, resolveStationHlsUri(BuildConfig.PLAY2_BASE_URL, rock.hlsPath)),
            )
        }
        PlaybackService.requestRestore(app)
        host.waitUntil("the saved station") { status.stationId == rock.id && status.phase == PlaybackPhase.BUFFERING }
    }

    @Test
    fun withTheSourceDownPlaybackGoesOnFromVerifiedFilesAndReportsTheNetwork() {
        PlaybackService.startStation(app, rock)
        host.waitUntil("playing") { playing(rock.id) }

        server.stop()
        // With the source gone, the status shows the fetch error while the phase stays PLAYING.
        host.waitUntil("the fetch error") { status.detail == "Stream je dočasně nedostupný · opakuji připojení" }
        assertEquals(PlaybackPhase.PLAYING, status.phase)
        val position = player.currentPosition
        // 1.5 s of simulated time must advance the position, which shows playback continuing from
        // the verified files.
        host.passTime(1_500)
        assertTrue(player.isPlaying && player.currentPosition > position)

        // Losing the network changes the detail to the offline text and the telemetry to OFFLINE.
        host.network(on = false)
        host.waitUntil("offline") { status.detail == "Offline · přehrávám z telefonu" }
        assertEquals(NetworkAvailability.OFFLINE, PlaybackTelemetryRepository.telemetry.value.network)
    }

    @Test
    fun controllerNextStartsTheNextCatalogStationAndPlayResumesFromVerifiedFiles() {
        val jazz = stations[1]
        PlaybackService.startStation(app, rock)
        val controller = host.controller()
        // The next command is offered only once the catalog has loaded.
        host.waitUntil("the catalog") { controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) }
        controller.seekToNext()
        host.waitUntil("the next station playing") { playing(jazz.id) }
        host.waitUntil("the controller to see it playing") { controller.isPlaying && controller.playbackState == Player.STATE_READY }

        // A fresh service, no intent, no server: only the saved station's verified files can play.
        host.destroyService()
        server.stop()
        PlaybackStatusRepository.update(PlaybackStatus())
        host.controller().play()
        host.waitUntil("resumption") { playing(jazz.id) }
    }

    @Test
    fun controllerPauseKeepsTheServiceAndItsPositionAndPlayGoesOnFromIt() {
        PlaybackService.startStation(app, rock)
        host.waitUntil("playing") { playing(rock.id) }
        host.passTime(3_000)
        val controller = host.controller()
        controller.pause()
        host.waitUntil("the pause") { !player.isPlaying }
        val position = player.currentPosition
        // While paused, 2 s pass with no change in position, and the service and the PLAYING phase
        // remain.
        host.passTime(2_000)
        assertTrue(host.service != null && status.phase == PlaybackPhase.PLAYING)
        assertEquals(position, player.currentPosition)

        controller.play()
        host.waitUntil("playing on") { player.isPlaying }
        // Playback resumes within 1 s after the paused position.
        assertTrue(player.currentPosition - position in 0..1_000)
    }

    @Test
    fun onlyFallingBehindTheLiveWindowRebuildsTheVerifiedPlaylist() {
        val behind = PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
        // Returns true only when the first code is the behind-live-window code; a file-not-found
        // code gives false.
        assertTrue(shouldRebuildVerifiedPlaylistFor(behind, behind))
        assertFalse(shouldRebuildVerifiedPlaylistFor(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, behind))
    }
}
