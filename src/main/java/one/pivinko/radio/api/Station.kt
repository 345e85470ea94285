/*
 * Station record parsed from the stations JSON; hlsPath gets resolved against a base URL by
 * resolveStationHlsUri.
 */
package one.pivinko.radio.api

data class Station(
    val id: String,
    val name: String,
    val category: String,
    val sourceId: String,
    val hlsPath: String,
)
