package one.pivinko.radio.api

/**
 * Suspending source of the full station list.
 */
interface StationApi {
    suspend fun stations(): List<Station>
}
