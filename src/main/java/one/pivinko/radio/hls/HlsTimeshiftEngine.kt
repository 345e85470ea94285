package one.pivinko.radio.hls

import java.io.File
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.BufferSegmentEntity

/**
 * Five minutes, that is 300000 ms.
 */
const val LOCAL_PLAYBACK_OFFSET_MS = 5 * 60_000L

fun verifiedRetainedWindow(
    station: PlaybackStation,
    rows: List<BufferSegmentEntity>,
    policy: RetainedWindowPolicy = RetainedWindowPolicy(),
): List<BufferSegmentEntity> {
    // A row counts only if it matches this station and source, is READY, and its file exists with
    // exactly the recorded positive size.
    val verified = rows.filter { row ->
        val file = File(row.localPath)
        row.stationId == station.id &&
            row.sourceId == station.sourceId &&
            row.state == "READY" &&
            row.durationMs > 0 &&
            file.isFile &&
            file.length() == row.byteCount &&
            row.byteCount > 0
    }
    return retainedVerifiedWindow(verified, policy)
}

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
    cursorMs = window.sumOf { it.durationMs },
    byteCount = window.sumOf { it.byteCount },
)

/**
 * Only the behind-live-window error triggers a playlist rebuild.
 */
fun shouldRebuildVerifiedPlaylistFor(errorCode: Int, behindLiveWindowCode: Int): Boolean =
    errorCode == behindLiveWindowCode
