@file:JvmName("PlaybackStatusKt")

package one.pivinko.radio.playback

/**
 * Null when duration is unset or a value is negative. 30000 and 32000 give 0.
 */
internal fun remainingDurationMs(durationMs: Long, currentPositionMs: Long, timeUnset: Long): Long? =
    if (durationMs == timeUnset || durationMs < 0 || currentPositionMs < 0) {
        null
    } else {
        (durationMs - currentPositionMs).coerceAtLeast(0)
    }
