/*
 * Turns the stations response into Station objects by driving a JsonCursor: parse walks the
 * top-level object and hands the "stations" array to parseStations, which reads each object's
 * fields into a map before building a Station.
 */
package one.pivinko.radio.api

object StationsJsonParser {
    fun parse(json: String): List<Station> {
        val cursor = JsonCursor(json)
        cursor.skipWhitespace()
        cursor.expect('{')
        var stations: List<Station>? = null
        while (true) {
            cursor.skipWhitespace()
            // Handles "{}" and a closing brace after the last member; reaching the end without a
            // stations array throws.
            if (cursor.consume('}')) break
            val key = cursor.string()
            cursor.skipWhitespace()
            cursor.expect(':')
            cursor.skipWhitespace()
            // Only the stations key is decoded; any other member is skipped, and a repeated
            // stations key overwrites the earlier list.
            if (key == "stations") stations = parseStations(cursor) else cursor.skipValue()
            cursor.skipWhitespace()
            if (!cursor.consume(',')) {
                cursor.expect('}')
                break
            }
        }
        return stations ?: throw IllegalArgumentException("Missing stations")
    }

    private fun parseStations(cursor: JsonCursor): List<Station> {
        val stations = mutableListOf<Station>()
        cursor.expect('[')
        cursor.skipWhitespace()
        while (!cursor.consume(']')) {
            cursor.expect('{')
            val fields = mutableMapOf<String, String>()
            cursor.skipWhitespace()
            while (!cursor.consume('}')) {
                val name = cursor.string()
                cursor.skipWhitespace()
                cursor.expect(':')
                cursor.skipWhitespace()
                // Every field value must be a JSON string; a number, boolean or null here makes
                // string() throw. Unknown names are kept but unused, and a repeated name keeps its
                // last value.
                fields[name] = cursor.string()
                cursor.skipWhitespace()
                if (!cursor.consume(',')) {
                    cursor.expect('}')
                    break
                }
                cursor.skipWhitespace()
            }
            // All five fields are required, so an object without, e.g., hlsPath fails the whole
            // parse with "Missing hlsPath".
            stations += Station(
                id = fields.required("id"),
                name = fields.required("name"),
                category = fields.required("category"),
                sourceId = fields.required("sourceId"),
                hlsPath = fields.required("hlsPath"),
            )
            cursor.skipWhitespace()
            if (!cursor.consume(',')) {
                cursor.expect(']')
                return stations
            }
            cursor.skipWhitespace()
        }
        return stations
    }

    private fun Map<String, String>.required(key: String): String =
        this[key] ?: throw IllegalArgumentException("Missing $key")
}
