/*
 * Tests DataStorePlaybackPreferences: a stored volume is clamped when read, and saving an intent
 * removes the keys of its null fields.
 */
package one.pivinko.radio.storage

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStorePlaybackPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = DataStorePlaybackPreferences(app)

    @Test
    fun volumeIsClampedOnReadAndANullFieldRemovesItsKey() = runBlocking {
        // Writes 1.5 straight under the raw key, bypassing any clamp on save; reading gives 1.
        app.playbackDataStore.edit { it[floatPreferencesKey("playback_volume")] = 1.5f }
        assertEquals(1f, preferences.volume.first())

        preferences.saveLastPlayIntent(LastPlayIntent("a", true, "A", "src", "http://x/a.m3u8"))
        // This intent has no name or URI, so the values from "a" must not survive.
        preferences.saveLastPlayIntent(LastPlayIntent("b", false, sourceId = "src"))
        assertEquals(LastPlayIntent("b", false, sourceId = "src"), preferences.lastPlayIntent.first())
    }
}
