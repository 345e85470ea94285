/*
 * Blocking HttpURLConnection GET moved onto the IO dispatcher, returning the body only for 2xx
 * responses.
 */
package one.pivinko.radio.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlApiHttpClient : ApiHttpClient {
    override suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 s to connect, 15 s per read.
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
        }
        try {
            // A status outside 200..299, such as 404, becomes IOException("HTTP 404") and the body
            // is not read.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every exception, so the connection is disconnected either
            // way.
            connection.disconnect()
        }
    }
}
