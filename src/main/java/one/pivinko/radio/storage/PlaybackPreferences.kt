package one.pivinko.radio.storage

import kotlinx.coroutines.flow.Flow

/**
 * Each stored value is read as a Flow and written by its matching suspend save call.
 */
interface PlaybackPreferences {
    val favoriteStationIds: Flow<Set<String>>
    val lastPlayIntent: Flow<LastPlayIntent>
    val volume: Flow<Float>
    suspend fun saveFavoriteStationIds(stationIds: Set<String>)
    suspend fun saveLastPlayIntent(intent: LastPlayIntent)
    suspend fun saveVolume(volume: Float)
}
