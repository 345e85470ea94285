/*
 * Keeps a verified local timeshift buffer for one station. It polls the remote HLS playlist,
 * stores new segments in VerifiedSegmentStore, evicts old ones and writes a local playlist. start
 * launches a polling coroutine that first cancels and joins the previous one, deletes other
 * stations' rows and playlists, and recovers the store. It then loops refresh and delay, with
 * exponential backoff after errors. Every path ends in publishVerifiedSnapshot, which reports
 * Buffering or Ready through onEvent; currentStation and pollJob are set by start and cleared by
 * stop.
 */
package one.pivinko.radio.hls

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import one.pivinko.radio.buffer.BufferState
import one.pivinko.radio.buffer.ContiguousBufferManager
import one.pivinko.radio.buffer.ExponentialReconnectController
import one.pivinko.radio.buffer.ReconnectAction
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.BufferSegmentEntity
import one.pivinko.radio.storage.BufferSegmentState
import one.pivinko.radio.storage.SegmentIndex
import one.pivinko.radio.storage.SegmentToStore
import one.pivinko.radio.storage.VerifiedSegmentStore

/**
 * Five minutes in milliseconds: 5 × 60,000 = 300,000.
 */
const val LOCAL_PLAYBACK_OFFSET_MS = 5 * 60_000L

fun verifiedRetainedWindow(
    station: PlaybackStation,
    rows: List<BufferSegmentEntity>,
    policy: RetainedWindowPolicy = RetainedWindowPolicy(),
): List<BufferSegmentEntity> {
    // A row counts only if it matches this station and source, is READY with a positive duration,
    // and its file exists with exactly the recorded, nonzero byte count, so a truncated file fails
    // the length check.
    val verified = rows.filter { row ->
        val file = File(row.localPath)
        row.stationId == station.id &&
            row.sourceId == station.sourceId &&
            row.state == BufferSegmentState.READY &&
            row.durationMs > 0 &&
            file.isFile &&
            file.length() == row.byteCount &&
            row.byteCount > 0
    }
    return retainedVerifiedWindow(verified, policy)
}

/**
 * Totals are summed over the window; for example, three 10,000 ms segments give a durationMs of
 * 30,000.
 */
fun verifiedBufferSnapshot(
    station: PlaybackStation,
    window: List<BufferSegmentEntity>,
): VerifiedBufferSnapshot = VerifiedBufferSnapshot(
    stationId = station.id,
    sourceId = station.sourceId,
    segments = window.map { segment ->
        VerifiedBufferSegment(
            sequence = segment.sequence,
            discontinuityGeneration = segment.discontinuityGeneration,
            durationMs = segment.durationMs,
        )
    },
    durationMs = window.sumOf { it.durationMs },
    byteCount = window.sumOf { it.byteCount },
)

/**
 * Only the behind-live-window code asks for a rebuild; both codes come from the caller.
 */
fun shouldRebuildVerifiedPlaylistFor(errorCode: Int, behindLiveWindowCode: Int): Boolean =
    errorCode == behindLiveWindowCode

class HlsTimeshiftEngine(
    private val scope: CoroutineScope,
    private val index: SegmentIndex,
    private val store: VerifiedSegmentStore,
    private val network: HlsNetwork,
    private val localPlaylistWriter: LocalPlaylistWriter,
    private val onEvent: (TimeshiftEvent) -> Unit,
    private val bufferManager: ContiguousBufferManager = ContiguousBufferManager(),
    private val retention: RetainedWindowPolicy = RetainedWindowPolicy()
) {
    /**
     * rebuildFromVerified reads currentStation, and start keeps pollJob so the next start can
     * cancel it.
     */
    private var currentStation: PlaybackStation? = null
    private var pollJob: Job? = null

    fun recoverAll(): Job = scope.launch { store.recover() }

    /**
     * Returns null when the buffer manager does not report Ready or the playlist writer returns
     * null; the store recovers before the index is read.
     */
    suspend fun prepareVerifiedPlayback(station: PlaybackStation): PreparedVerifiedPlayback? {
        store.recover()
        val verified = index.readyForStation(station.id)
        val retained = verifiedRetainedWindow(station, verified, retention)
        val buffer = bufferManager.updateIndex(retained.map { it.asBufferedSegment() })
        if (buffer !is BufferState.Ready) return null
        val snapshot = localPlaylistWriter.write(retained) ?: return null
        return PreparedVerifiedPlayback(
            localPlaylistUri = snapshot.file.toURI().toString(),
            verifiedBuffer = verifiedBufferSnapshot(station, retained)
        )
    }

    fun start(station: PlaybackStation) {
        // The old job is captured before being replaced, so the new coroutine joins it before
        // discarding rows or recovering the store.
        val previous = pollJob
        currentStation = station
        pollJob = scope.launch {
            previous?.cancelAndJoin()
            discardAllExcept(station.id)
            store.recover()
            // force = true emits Ready even when the local playlist is unchanged.
            publishVerifiedSnapshot(station, force = true)
            val reconnect = ExponentialReconnectController()
            while (isActive) {
                try {
                    refresh(station)
                    // A successful refresh resets the backoff.
                    reconnect.onConnectionEstablished()
                    delay(POLL_INTERVAL_MS)
                } catch (error: Exception) {
                    onEvent(TimeshiftEvent.FetchError(station.id, error.message ?: "Network error"))
                    when (val action = reconnect.onConnectionLost()) {
                        // An immediate reconnect retries with no wait.
                        ReconnectAction.ReconnectImmediately -> Unit
                        is ReconnectAction.ScheduleRetry -> delay(action.delayMs)
                    }
                }
            }
        }
    }

    /**
     * Cancels without joining; clearing currentStation turns rebuildFromVerified into a no-op.
     */
    fun stop() {
        pollJob?.cancel()
        pollJob = null
        currentStation = null
    }

    /**
     * Deletes every ready row of other stations through the store, then has the writer discard
     * their local playlists.
     */
    private suspend fun discardAllExcept(stationId: String) {
        index.allReady()
            .filter { it.stationId != stationId }
            .forEach { store.delete(it) }
        localPlaylistWriter.discardAllExcept(stationId)
    }

    fun rebuildFromVerified() {
        val station = currentStation ?: return
        scope.launch { publishVerifiedSnapshot(station, force = true) }
    }

    /**
     * Any parse, network or store failure propagates to the polling loop, which reports FetchError
     * and backs off.
     */
    private suspend fun refresh(station: PlaybackStation) {
        val remote = HlsMediaPlaylistParser.parse(
            network.playlist(station.remoteHlsUri),
            station.remoteHlsUri
        )
        val before = index.readyForStation(station.id)
        // Keys are taken before downloading, so segments already stored under the same sequence
        // and generation are skipped.
        val knownKeys = before.map { it.sequence to it.discontinuityGeneration }.toSet()

        newestSegmentsForWindow(remote.segments).forEach { segment ->
            val knownKey = segment.sequence to segment.discontinuityGeneration
            if (knownKey !in knownKeys) {
                // use closes the stream; a null result from store.write becomes an IOException
                // that aborts the rest of this refresh.
                val stored = network.segment(segment.uri).use { input ->
                    store.write(
                        SegmentToStore(
                            stationId = station.id,
                            sourceId = station.sourceId,
                            sequence = segment.sequence,
                            discontinuityGeneration = segment.discontinuityGeneration,
                            durationMs = segment.durationMs,
                            sourceUri = segment.uri
                        ),
                        input
                    )
                } ?: throw IOException("Rejected invalid MPEG-TS segment")
                // Publishing after each new segment lets playback become Ready before the batch
                // finishes; without force, Ready is sent only if the playlist changed.
                publishVerifiedSnapshot(station, force = false)
            }
        }

        val after = index.readyForStation(station.id)
        // Compares the highest remote sequence with the highest stored one from before; an empty
        // remote list yields Long.MIN_VALUE and never counts as advanced. For example, stored max
        // 100 against remote max 103 triggers eviction.
        val remoteAdvanced = (remote.segments.maxOfOrNull { it.sequence } ?: Long.MIN_VALUE) >
            (before.maxOfOrNull { it.sequence } ?: Long.MIN_VALUE)
        if (remoteAdvanced) {
            val evictable = retention.evictableAfterSuccessfulNewerSnapshot(
                after.map { it.asBufferedSegment() }
            ).mapTo(mutableSetOf()) { it.sequence to it.discontinuityGeneration }
            after.filter { (it.sequence to it.discontinuityGeneration) in evictable }
                .forEach { store.delete(it) }
        }
        publishVerifiedSnapshot(station, force = false)
        onEvent(TimeshiftEvent.Synced(station.id))
    }

    /**
     * Empty and Insufficient states, and a writer returning null, report Buffering with the
     * contiguous duration (0 when empty); Ready is reported only when forced or when the snapshot
     * changed.
     */
    private suspend fun publishVerifiedSnapshot(station: PlaybackStation, force: Boolean) {
        val verified = index.readyForStation(station.id)
        val retained = verifiedRetainedWindow(station, verified, retention)
        val verifiedBuffer = verifiedBufferSnapshot(station, retained)
        when (val buffer = bufferManager.updateIndex(retained.map { it.asBufferedSegment() })) {
            BufferState.Empty ->
                onEvent(TimeshiftEvent.Buffering(station.id, 0L, verifiedBuffer))
            is BufferState.Insufficient ->
                onEvent(TimeshiftEvent.Buffering(station.id, buffer.contiguousDurationMs, verifiedBuffer))
            is BufferState.Ready -> {
                val snapshot = localPlaylistWriter.write(retained)
                if (snapshot == null) {
                    onEvent(TimeshiftEvent.Buffering(station.id, buffer.contiguousDurationMs, verifiedBuffer))
                } else if (force || snapshot.changed) {
                    onEvent(TimeshiftEvent.Ready(station.id, snapshot.file.toURI().toString(), verifiedBuffer))
                }
            }
        }
    }

    /**
     * Walks newest first and takes each segment while the duration gathered before it is under
     * 300,000 ms, so the segment that crosses the limit is included. With 10,000 ms segments, 31
     * are taken, because the 31st starts at 290,000. The result is returned in playlist order.
     */
    private fun newestSegmentsForWindow(segments: List<RemoteHlsSegment>): List<RemoteHlsSegment> {
        val newestFirst = segments.asReversed()
        var duration = 0L
        return newestFirst.takeWhile {
            val shouldTake = duration < RETRIEVAL_WINDOW_MS
            duration += it.durationMs
            shouldTake
        }.asReversed()
    }

    companion object {
        /**
         * The wait between polls after a successful refresh.
         */
        private const val POLL_INTERVAL_MS = 2_000L
        private const val RETRIEVAL_WINDOW_MS = 300_000L
    }
}
