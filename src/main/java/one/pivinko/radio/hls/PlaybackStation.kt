/*
 * Identifies a station and the remote HLS address it plays from.
 */
package one.pivinko.radio.hls

data class PlaybackStation(
    val id: String,
    val name: String,
    val sourceId: String,
    val remoteHlsUri: String,
)
