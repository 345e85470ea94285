/*
 * Checks RadioScreen's retry after a failed load, the rule for the play/stop label, and category
 * filtering against a local HTTP server on the port of BuildConfig.PLAY2_BASE_URL. The server
 * answers /api/v1/stations with HTTP 500 while failing is set, and with three stations in two
 * categories once it is cleared. After each test the service and server stop and the shared
 * playback status is reset, so no state carries over to the next test.
 */
package one.pivinko.radio

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import one.pivinko.radio.AppHost.Companion.click
import one.pivinko.radio.AppHost.Companion.texts
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.playback.PlaybackStatus
import one.pivinko.radio.playback.PlaybackStatusRepository
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    private val host = AppHost()
    /**
     * Volatile because the server's handler reads it on the server's own thread.
     */
    @Volatile private var failing = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.PLAY2_BASE_URL).port), 0).apply {
        createContext("/api/v1/stations") { exchange ->
            val body = """{"stations":[
                {"id":"a","name":"Alfa","category":"Hudba","sourceId":"s","hlsPath":"hls/a.m3u8"},
                {"id":"b","name":"Beta","category":"Hudba","sourceId":"s","hlsPath":"hls/b.m3u8"},
                {"id":"c","name":"Gama","category":"Zprávy","sourceId":"s","hlsPath":"hls/c.m3u8"}]}""".toByteArray()
            // A length of -1 sends the 500 with no body.
            if (failing) exchange.sendResponseHeaders(500, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun stop() {
        host.destroyService()
        server.stop(0)
        PlaybackStatusRepository.update(PlaybackStatus())
    }

    @Test
    fun failedLoadOffersRetryThenCategoriesSwitchTheirStations() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        host.waitUntil("the error") { "Zkusit znovu" in texts(activity) }
        // The view model's error message has to carry the HTTP status.
        assertTrue(texts(activity).any { it.contains("HTTP 500") })

        failing = false
        assertTrue(click(activity, "Zkusit znovu"))
        host.waitUntil("the list") { "Alfa" in texts(activity) }
        assertTrue("Beta" in texts(activity))
        // Gama belongs to Zprávy, and only the first category, Hudba, is shown at first.
        assertFalse("Gama" in texts(activity))
        assertFalse("Zkusit znovu" in texts(activity))

        // Beta plays while Alfa is selected, so the toggle would start Alfa; selecting Beta makes it stop.
        PlaybackStatusRepository.update(PlaybackStatus("b", PlaybackPhase.PLAYING))
        host.waitUntil("the playing status") { "Stav: hraje" in texts(activity) }
        // Beta plays while Alfa is selected, so active is false and only Přehrát shows.
        assertTrue("Přehrát" in texts(activity) && "Zastavit" !in texts(activity))
        assertTrue(click(activity, "Beta"))
        host.waitUntil("the stop label") { "Zastavit" in texts(activity) }

        assertTrue(click(activity, "Zprávy"))
        // Switching category swaps the whole station list, so Alfa disappears.
        host.waitUntil("the other category") { "Gama" in texts(activity) }
        assertFalse("Alfa" in texts(activity))
    }
}
