/*
 * Defines the sealed set of timeshift notifications, all tagged with a station id; Ready and
 * Buffering also carry a verified buffer snapshot, and FetchError carries a message.
 */
package one.pivinko.radio.hls

sealed interface TimeshiftEvent {
    data class Ready(
        val stationId: String,
        val localPlaylistUri: String,
        val verifiedBuffer: VerifiedBufferSnapshot,
    ) : TimeshiftEvent

    data class Buffering(
        val stationId: String,
        val contiguousDurationMs: Long,
        val verifiedBuffer: VerifiedBufferSnapshot,
    ) : TimeshiftEvent

    data class FetchError(
        val stationId: String,
        val message: String,
    ) : TimeshiftEvent

    data class Synced(
        val stationId: String,
    ) : TimeshiftEvent
}
