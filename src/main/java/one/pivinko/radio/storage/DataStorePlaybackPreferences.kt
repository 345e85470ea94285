/*
 * Persists playback state (the last play intent, favorite station ids and volume) in a Preferences
 * DataStore reached through the application context. Each Flow maps every snapshot the store
 * emits, so readers see new values after any save, and keys that are missing give defaults. Each
 * save runs in one edit transaction, so fields written together are replaced together.
 */
package one.pivinko.radio.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStorePlaybackPreferences(
    context: Context,
) : PlaybackPreferences {
    private val dataStore: DataStore<Preferences> =
        context.applicationContext.playbackDataStore

    /**
     * Missing string fields stay null, and a missing shouldPlay reads as false.
     */
    override val lastPlayIntent: Flow<LastPlayIntent> =
        dataStore.data.map { preferences ->
            LastPlayIntent(
                stationId = preferences[Keys.stationId],
                stationName = preferences[Keys.stationName],
                sourceId = preferences[Keys.sourceId],
                remoteHlsUri = preferences[Keys.remoteHlsUri],
                shouldPlay = preferences[Keys.shouldPlay] ?: false,
            )
        }

    override val favoriteStationIds: Flow<Set<String>> =
        dataStore.data.map { preferences ->
            preferences[Keys.favoriteStationIds]?.toSet().orEmpty()
        }

    /**
     * An unset volume reads as 1. The value is clamped again on read, so a stored value outside
     * 0..1 still comes out in range: 1.5 reads as 1.0.
     */
    override val volume: Flow<Float> =
        dataStore.data.map { preferences ->
            (preferences[Keys.volume] ?: 1f).coerceIn(0f, 1f)
        }

    override suspend fun saveLastPlayIntent(intent: LastPlayIntent) {
        // A null field removes its key. Without that, a station with no remote HLS URI would keep
        // the previous station's URI.
        dataStore.edit { preferences ->
            preferences.setOrRemove(Keys.stationId, intent.stationId)
            preferences.setOrRemove(Keys.stationName, intent.stationName)
            preferences.setOrRemove(Keys.sourceId, intent.sourceId)
            preferences.setOrRemove(Keys.remoteHlsUri, intent.remoteHlsUri)
            preferences[Keys.shouldPlay] = intent.shouldPlay
        }
    }

    override suspend fun saveFavoriteStationIds(stationIds: Set<String>) {
        dataStore.edit { preferences ->
            preferences[Keys.favoriteStationIds] = stationIds
        }
    }

    /**
     * Clamped before storing, so -0.2 is saved as 0.0.
     */
    override suspend fun saveVolume(volume: Float) {
        dataStore.edit { preferences ->
            preferences[Keys.volume] = volume.coerceIn(0f, 1f)
        }
    }

    private fun MutablePreferences.setOrRemove(
        key: Preferences.Key<String>,
        value: String?,
    ) {
        if (value == null) {
            remove(key)
        } else {
            set(key, value)
        }
    }

    /**
     * These strings are the stored identities. Renaming one leaves existing saved values unread
     * under the new key.
     */
    private object Keys {
        val stationId = stringPreferencesKey("last_station_id")
        val stationName = stringPreferencesKey("last_station_name")
        val sourceId = stringPreferencesKey("last_source_id")
        val remoteHlsUri = stringPreferencesKey("last_remote_hls_uri")
        val shouldPlay = booleanPreferencesKey("last_should_play")
        val favoriteStationIds = stringSetPreferencesKey("favorite_station_ids")
        val volume = floatPreferencesKey("playback_volume")
    }
}
