/*
 * Playback state snapshot, plus remaining-time arithmetic.
 */
package one.pivinko.radio.playback

internal data class PlaybackStatus(
    val stationId: String? = null,
    val phase: PlaybackPhase = PlaybackPhase.STOPPED,
    val detail: String? = null,
    val stationName: String? = null,
    val trackTitle: String? = null,
)

/**
 * Null when the duration is unset or either value is negative; for example, 5000 and 7000 give 0,
 * not -2000.
 */
internal fun remainingDurationMs(durationMs: Long, currentPositionMs: Long, timeUnset: Long): Long? =
    if (durationMs == timeUnset || durationMs < 0 || currentPositionMs < 0) {
        null
    } else {
        (durationMs - currentPositionMs).coerceAtLeast(0)
    }
