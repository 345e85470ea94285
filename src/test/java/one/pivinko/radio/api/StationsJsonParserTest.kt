/*
 * Pins down StationsJsonParser.parse. The stations array becomes Station values in order, and
 * unknown keys are skipped, including nested objects, arrays, null and booleans. String escapes
 * are decoded, and a missing field, a missing stations key or a missing comma fails with
 * IllegalArgumentException.
 */
package one.pivinko.radio.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StationsJsonParserTest {
    @Test
    fun parsesStationsAndSkipsUnknownKeys() {
        val json = """
            {"version": 2, "stations": [
              {"id": "a", "name": "Alfa", "category": "Hudba", "sourceId": "s1", "hlsPath": "hls/a/live.m3u8", "extra": "x"},
              {"id": "b", "name": "Beta", "category": "Zprávy", "sourceId": "s2", "hlsPath": "hls/b/live.m3u8"}
            ]}
        """.trimIndent()

        val stations = StationsJsonParser.parse(json)

        assertEquals(
            listOf(
                Station("a", "Alfa", "Hudba", "s1", "hls/a/live.m3u8"),
                Station("b", "Beta", "Zprávy", "s2", "hls/b/live.m3u8"),
            ),
            stations,
        )
    }

    @Test
    fun stationMissingAFieldIsRejectedByName() {
        val json = """{"stations": [{"id": "a", "name": "Alfa", "category": "Hudba", "hlsPath": "a.m3u8"}]}"""

        val error = assertThrows(IllegalArgumentException::class.java) { StationsJsonParser.parse(json) }

        // The message names the first missing field, here sourceId.
        assertEquals("Missing sourceId", error.message)
    }

    @Test
    fun decodesEscapesAndSkipsNestedUnknownValues() {
        // The unknown meta value holds ]} and a quote inside a string, so skipping has to follow
        // strings, not only count brackets. The raw string leaves each backslash escape for the
        // parser to decode.
        val json = """
            {"meta": {"list": [1, {"s": "]}\""}], "none": null}, "stations": [
              {"id": "a", "name": "R\u00e1dio \"A\"\\\/", "category": "Hudba\t", "sourceId": "s", "hlsPath": "a.m3u8"}
            ], "more": [true, false]}
        """.trimIndent()

        val station = StationsJsonParser.parse(json).single()

        assertEquals("Rádio \"A\"\\/", station.name)
        assertEquals("Hudba\t", station.category)
    }

    @Test
    fun rejectsAnObjectWithoutStationsAndAnElementWithoutAComma() {
        val missing = assertThrows(IllegalArgumentException::class.java) { StationsJsonParser.parse("""{"other": []}""") }
        assertEquals("Missing stations", missing.message)
        val station = """{"id": "a", "name": "A", "category": "C", "sourceId": "s", "hlsPath": "a.m3u8"}"""
        // Two station objects with only a space between them are rejected.
        assertThrows(IllegalArgumentException::class.java) { StationsJsonParser.parse("""{"stations": [$station $station]}""") }
    }
}
