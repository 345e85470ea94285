@file:JvmName("PlaybackPreferencesKt")

package one.pivinko.radio.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so only one DataStore instance opens the "playback" file.
 */
internal val Context.playbackDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback")

/**
 * All four must be non-blank; a null or empty one blocks restoring.
 */
fun LastPlayIntent.hasStationMetadata(): Boolean =
    !stationId.isNullOrBlank() &&
        !stationName.isNullOrBlank() &&
        !sourceId.isNullOrBlank() &&
        !remoteHlsUri.isNullOrBlank()

fun LastPlayIntent.canRestore(): Boolean = shouldPlay && hasStationMetadata()
