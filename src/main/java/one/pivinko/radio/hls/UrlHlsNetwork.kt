/*
 * Fetches HLS playlists as text and segments as in-memory streams over HttpURLConnection on the IO
 * dispatcher. Both go through connection(), which rejects non-2xx statuses, and disconnect once
 * the body is read.
 */
package one.pivinko.radio.hls

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlHlsNetwork : HlsNetwork {
    override suspend fun playlist(uri: String): String = withContext(Dispatchers.IO) {
        useText(connection(uri))
    }

    override suspend fun segment(uri: String): InputStream = withContext(Dispatchers.IO) {
        val connection = connection(uri)
        try {
            // Reads the whole body into memory so the connection can be disconnected before the
            // caller reads the stream.
            ByteArrayInputStream(connection.inputStream.readBytes())
        } finally {
            connection.disconnect()
        }
    }

    private fun connection(uri: String): HttpURLConnection {
        return (URL(uri).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
            requestMethod = "GET"
        }.also { connection ->
            val status = try {
                connection.responseCode
            } catch (failure: Exception) {
                connection.disconnect()
                throw failure
            }
            if (status !in 200..299) {
                connection.disconnect()
                throw IOException("HTTP $status")
            }
        }
    }

    private fun useText(connection: HttpURLConnection): String {
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
