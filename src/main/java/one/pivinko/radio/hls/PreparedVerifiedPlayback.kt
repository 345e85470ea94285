/*
 * Pairs a local playlist URI with its verified buffer snapshot.
 */
package one.pivinko.radio.hls

data class PreparedVerifiedPlayback(
    val localPlaylistUri: String,
    val verifiedBuffer: VerifiedBufferSnapshot,
)
