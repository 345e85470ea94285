/*
 * Turns a station id into a directory name by replacing every character outside letters, digits,
 * dot, underscore and hyphen with an underscore.
 */
package one.pivinko.radio.hls

object FileVerifiedPath {
    fun safeStationDirectory(stationId: String): String =
        stationId.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "station" }
}
