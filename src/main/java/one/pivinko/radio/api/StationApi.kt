/*
 * Source of stations, plus helpers to group them by category and turn hlsPath into a full URI.
 */
package one.pivinko.radio.api

import java.net.URI

interface StationApi {
    suspend fun stations(): List<Station>
}

/**
 * Categories come out in ascending string order; each keeps its stations in input order.
 */
fun stationsByCategory(stations: List<Station>): Map<String, List<Station>> =
    stations.groupBy { it.category }.toSortedMap()

/**
 * A relative path replaces the base's last segment unless the base ends in '/'; an absolute URI
 * replaces the base.
 */
fun resolveStationHlsUri(baseUrl: String, hlsPath: String): String =
    URI(baseUrl).resolve(hlsPath).toString()
