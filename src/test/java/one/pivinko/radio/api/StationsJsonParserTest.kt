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

        assertEquals("Missing sourceId", error.message)
    }
}
