/*
 * Suspending GET contract that PublicStationApi uses to fetch response bodies as text.
 */
package one.pivinko.radio.api

interface ApiHttpClient {
    suspend fun get(url: String): String
}
