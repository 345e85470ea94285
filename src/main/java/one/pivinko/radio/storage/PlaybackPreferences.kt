/*
 * Declares the persisted playback settings as flows with matching save calls, plus the playback
 * DataStore and checks on whether a saved play intent can be resumed.
 */
package one.pivinko.radio.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow

interface PlaybackPreferences {
    val favoriteStationIds: Flow<Set<String>>
    val lastPlayIntent: Flow<LastPlayIntent>
    val volume: Flow<Float>
    suspend fun saveFavoriteStationIds(stationIds: Set<String>)
    suspend fun saveLastPlayIntent(intent: LastPlayIntent)
    suspend fun saveVolume(volume: Float)
}

internal val Context.playbackDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback")

/**
 * True only when all four station fields are non-null and non-blank.
 */
fun LastPlayIntent.hasStationMetadata(): Boolean =
    !stationId.isNullOrBlank() &&
        !stationName.isNullOrBlank() &&
        !sourceId.isNullOrBlank() &&
        !remoteHlsUri.isNullOrBlank()

/**
 * Restoring requires both the play flag and complete station metadata.
 */
fun LastPlayIntent.canRestore(): Boolean = shouldPlay && hasStationMetadata()
