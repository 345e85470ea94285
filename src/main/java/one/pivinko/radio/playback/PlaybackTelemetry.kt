/*
 * Snapshot of network, source reachability, buffer and position readings for a station; the
 * defaults describe an offline, non-playing state.
 */
package one.pivinko.radio.playback

data class PlaybackTelemetry(
    val stationId: String? = null,
    val network: NetworkAvailability = NetworkAvailability.OFFLINE,
    val sourceReachable: Boolean = false,
    val mediaBufferAheadMs: Long? = null,
    val localPlaylistRemainingMs: Long? = null,
    val localLiveOffsetMs: Long? = null,
    val currentPositionMs: Long? = null,
    val isActuallyPlaying: Boolean = false,
    val updatedAtElapsedRealtimeMs: Long = 0L,
)
