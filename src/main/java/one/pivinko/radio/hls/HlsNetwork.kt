/*
 * Abstracts fetching, returning playlist text and segment bodies as streams.
 */
package one.pivinko.radio.hls

import java.io.InputStream

interface HlsNetwork {
    suspend fun playlist(uri: String): String
    suspend fun segment(uri: String): InputStream
}
