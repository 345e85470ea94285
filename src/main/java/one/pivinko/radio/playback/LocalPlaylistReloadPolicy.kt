/*
 * Remembers the last loaded station and playlist URI, so the same pair is not loaded again unless
 * a reload is forced.
 */
package one.pivinko.radio.playback

internal class LocalPlaylistReloadPolicy {
    private var loadedStationId: String? = null
    private var loadedUri: String? = null
    private var forceReload = false

    fun shouldLoad(stationId: String, localPlaylistUri: String): Boolean {
        val shouldLoad = forceReload ||
            loadedStationId != stationId ||
            loadedUri != localPlaylistUri
        // Recording the pair and clearing the force makes a second call with the same pair return
        // false.
        if (shouldLoad) {
            loadedStationId = stationId
            loadedUri = localPlaylistUri
            forceReload = false
        }
        return shouldLoad
    }

    fun requestForcedReload() {
        forceReload = true
    }

    fun reset() {
        loadedStationId = null
        loadedUri = null
        forceReload = false
    }
}
