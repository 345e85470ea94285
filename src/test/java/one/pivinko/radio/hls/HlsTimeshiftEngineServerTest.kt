/*
 * Checks end to end that HlsTimeshiftEngine, fed by the stub RadioServer, fetches and verifies
 * enough segments to report Ready. It builds the engine from real parts: a Room index, and a file
 * store under filesDir/verified-hls over a second index on the same DAO. URL networking and a
 * local playlist writer complete it, and engine events go into an unbounded channel. The first
 * station from the public API is started, and the test waits for the first Ready event before
 * checking its buffer and local playlist.
 */
package one.pivinko.radio.hls

import java.io.File
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import one.pivinko.radio.AppHost
import one.pivinko.radio.BuildConfig
import one.pivinko.radio.api.PublicStationApi
import one.pivinko.radio.api.resolveStationHlsUri
import one.pivinko.radio.storage.BufferIndexDatabase
import one.pivinko.radio.storage.FileVerifiedSegmentStore
import one.pivinko.radio.storage.RoomSegmentIndex
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HlsTimeshiftEngineServerTest {
    @Test
    fun stationOfTheServerBecomesReadyFromVerifiedFiles() = runBlocking {
        val server = AppHost.startServer()
        val context = RuntimeEnvironment.getApplication()
        val database = BufferIndexDatabase.open(context)
        val root = File(context.filesDir, "verified-hls")
        // SupervisorJob keeps one failed child from cancelling the engine's other coroutines, and
        // IO suits their blocking file and network work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // UNLIMITED capacity means trySend in onEvent never fails for lack of room.
        val events = Channel<TimeshiftEvent>(Channel.UNLIMITED)
        try {
            val engine = HlsTimeshiftEngine(
                scope = scope,
                index = RoomSegmentIndex(database.bufferIndexDao()),
                store = FileVerifiedSegmentStore(root, RoomSegmentIndex(database.bufferIndexDao())),
                network = UrlHlsNetwork(),
                localPlaylistWriter = LocalPlaylistWriter(root),
                onEvent = { events.trySend(it) },
            )
            val station = PublicStationApi(BuildConfig.PLAY2_BASE_URL).stations().first()
            engine.start(
                PlaybackStation(
                    station.id,
                    station.name,
                    station.sourceId,
                    resolveStationHlsUri(BuildConfig.PLAY2_BASE_URL, station.hlsPath),
                ),
            )

            // The test fails with a timeout if no Ready event arrives within 30 s.
            val ready = withTimeout(30_000) { events.receiveAsFlow().filterIsInstance<TimeshiftEvent.Ready>().first() }

            // 12 s is the threshold at which the buffer rules report Ready.
            assertTrue(ready.verifiedBuffer.durationMs >= 12_000)
            // Lines starting with file: in the local playlist are segment URIs. There must be at
            // least six, and each must name an existing file.
            val segmentFiles = File(URI(ready.localPlaylistUri)).readLines().filter { it.startsWith("file:") }
            assertTrue(segmentFiles.size >= 6 && segmentFiles.all { File(URI(it)).isFile })
            engine.stop()
        } finally {
            // The finally block cancels the scope, closes the database and stops the server even
            // after a timeout or a failed assertion.
            scope.cancel()
            database.close()
            server.stop()
        }
    }
}
