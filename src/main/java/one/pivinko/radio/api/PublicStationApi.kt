/*
 * Fetches /api/v1/stations under baseUrl and parses the body; trailing slashes are trimmed so
 * "base/" and "base" build the same URL.
 */
package one.pivinko.radio.api

class PublicStationApi(
    private val baseUrl: String,
    private val http: ApiHttpClient = UrlApiHttpClient(),
) : StationApi {
    override suspend fun stations(): List<Station> {
        val json = http.get(baseUrl.trimEnd('/') + "/api/v1/stations")
        return StationsJsonParser.parse(json)
    }
}
