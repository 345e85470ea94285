/*
 * Holds a saved play request with its optional station details.
 */
package one.pivinko.radio.storage

data class LastPlayIntent(
    val stationId: String?,
    val shouldPlay: Boolean,
    val stationName: String? = null,
    val sourceId: String? = null,
    val remoteHlsUri: String? = null,
)
