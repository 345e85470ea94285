/*
 * Keeps the station list screen's state in one StateFlow. The state combines a station fetch with
 * six collectors: playback status, telemetry, verified buffer status, and the stored last play
 * intent, favorites and volume. Every change copies the current state value and replaces it with
 * the updated copy. UI actions change the selected station or category, and playback commands go
 * to PlaybackService with the application context. Favorite and volume changes update state at
 * once and save to preferences in a coroutine, and the preference collectors then emit the stored
 * values back into state.
 */
package one.pivinko.radio.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import one.pivinko.radio.api.Station
import one.pivinko.radio.api.StationApi
import one.pivinko.radio.api.stationsByCategory
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.playback.PlaybackService
import one.pivinko.radio.playback.PlaybackStatusRepository
import one.pivinko.radio.playback.PlaybackTelemetryRepository
import one.pivinko.radio.playback.VerifiedBufferStatusRepository
import one.pivinko.radio.storage.LastPlayIntent
import one.pivinko.radio.storage.PlaybackPreferences
import one.pivinko.radio.storage.hasStationMetadata

class StationListViewModel(
    private val stationApi: StationApi,
    private val preferences: PlaybackPreferences
) : ViewModel() {
    private val mutableState = MutableStateFlow(StationListUiState())
    val state: StateFlow<StationListUiState> = mutableState.asStateFlow()

    init {
        load()
        viewModelScope.launch {
            // The playing station becomes the selection only while nothing is selected, so an
            // existing choice is never overridden. If the station is missing from the loaded list,
            // categoryFor returns null and the old category stays.
            PlaybackStatusRepository.status.collectLatest { status ->
                mutableState.value = mutableState.value.copy(
                    selectedCategory = if (mutableState.value.selectedStationId == null && status.stationId != null) {
                        categoryFor(status.stationId) ?: mutableState.value.selectedCategory
                    } else {
                        mutableState.value.selectedCategory
                    },
                    selectedStationId = if (mutableState.value.selectedStationId == null && status.stationId != null) {
                        status.stationId
                    } else {
                        mutableState.value.selectedStationId
                    },
                    playbackStationId = status.stationId,
                    playbackPhase = status.phase,
                    playbackDetail = status.detail,
                    playbackStationName = status.stationName,
                    playbackTrackTitle = status.trackTitle
                )
            }
        }
        viewModelScope.launch {
            PlaybackTelemetryRepository.telemetry.collectLatest { telemetry ->
                mutableState.value = mutableState.value.copy(playbackTelemetry = telemetry)
            }
        }
        viewModelScope.launch {
            VerifiedBufferStatusRepository.status.collectLatest { status ->
                mutableState.value = mutableState.value.copy(verifiedBuffer = status)
            }
        }
        viewModelScope.launch {
            // A last play intent without station metadata becomes null, which leaves
            // togglePlayback nothing to resume.
            preferences.lastPlayIntent.collectLatest { intent ->
                mutableState.value = mutableState.value.copy(
                    offlineStation = intent.takeIf(LastPlayIntent::hasStationMetadata)
                )
            }
        }
        viewModelScope.launch {
            preferences.favoriteStationIds.collectLatest { favorites ->
                mutableState.value = mutableState.value.copy(favoriteStationIds = favorites)
            }
        }
        viewModelScope.launch {
            preferences.volume.collectLatest { volume ->
                mutableState.value = mutableState.value.copy(volume = volume)
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            // The previous error is cleared before the fetch, so a retry does not show a stale
            // message while loading.
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching { stationApi.stations() }
                .onSuccess { stations ->
                    val grouped = stationsByCategory(stations)
                    val currentSelection = mutableState.value.selectedStationId
                    // The current selection is kept if it is still in the fresh list; otherwise
                    // the first station is chosen. With an empty list the station id becomes null
                    // and the category falls back to the first grouped key, if any.
                    val selectedStation = stations.firstOrNull { it.id == currentSelection } ?: stations.firstOrNull()
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        stations = stations,
                        categories = grouped,
                        selectedCategory = selectedStation?.category ?: grouped.keys.firstOrNull(),
                        selectedStationId = selectedStation?.id,
                        error = null
                    )
                }
                .onFailure { failure ->
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        error = failure.message ?: "Unable to load stations"
                    )
                }
        }
    }

    fun selectCategory(category: String) {
        // An unknown category yields an empty list, so the selected station id becomes null.
        val categoryStations = mutableState.value.categories[category].orEmpty()
        val selectedStation = categoryStations.firstOrNull { it.id == mutableState.value.selectedStationId }
            ?: categoryStations.firstOrNull()
        mutableState.value = mutableState.value.copy(
            selectedCategory = category,
            selectedStationId = selectedStation?.id
        )
    }

    fun select(station: Station) {
        mutableState.value = mutableState.value.copy(
            selectedCategory = station.category,
            selectedStationId = station.id
        )
    }

    fun togglePlayback(context: Context) {
        val currentState = mutableState.value
        val selectedId = currentState.selectedStationId
        // For example, if station a is PLAYING and station b is selected, the selected station is
        // not the active one. The toggle then starts b instead of stopping a.
        val phaseIsActive = currentState.playbackPhase in setOf(PlaybackPhase.PLAYING, PlaybackPhase.BUFFERING)
        // With no selection, any active playback counts as the selected one, so the toggle stops
        // it.
        val selectedStationIsActive = currentState.playbackStationId != null &&
            (selectedId == null || selectedId == currentState.playbackStationId)
        if (selectedStationIsActive && phaseIsActive) {
            PlaybackService.stop(context.applicationContext)
        } else {
            val selectedStation = selectedStation()
            if (selectedStation != null) {
                PlaybackService.startStation(context.applicationContext, selectedStation)
            } else {
                // This path covers a selection that is not in the loaded list, such as after a
                // failed load. It resumes the saved intent, and does nothing if there is none.
                currentState.offlineStation?.let { saved ->
                    PlaybackService.startSavedStation(context.applicationContext, saved)
                }
            }
        }
    }

    fun playSelected(context: Context) {
        val station = selectedStation() ?: return
        PlaybackService.startStation(context.applicationContext, station)
    }

    fun previous(context: Context) {
        moveAndPlay(context, -1)
    }

    fun next(context: Context) {
        moveAndPlay(context, 1)
    }

    fun toggleFavorite() {
        val stationId = mutableState.value.selectedStationId ?: return
        val updated = mutableState.value.favoriteStationIds.toMutableSet().apply {
            // add returns false when the id is already present, so the same call both adds and
            // removes.
            if (!add(stationId)) remove(stationId)
        }
        // State changes before the save finishes, so the UI reacts immediately. The favorites
        // collector later emits the stored set.
        mutableState.value = mutableState.value.copy(favoriteStationIds = updated)
        viewModelScope.launch { preferences.saveFavoriteStationIds(updated) }
    }

    fun removeFavorite(stationId: String) {
        val updated = mutableState.value.favoriteStationIds - stationId
        mutableState.value = mutableState.value.copy(favoriteStationIds = updated)
        viewModelScope.launch { preferences.saveFavoriteStationIds(updated) }
    }

    fun playFavorite(context: Context, station: Station) {
        select(station)
        PlaybackService.startStation(context.applicationContext, station)
    }

    fun setVolume(context: Context, volume: Float) {
        // An input of 1.4 is stored as 1.0, and -0.2 as 0.0.
        val clamped = volume.coerceIn(0f, 1f)
        mutableState.value = mutableState.value.copy(volume = clamped)
        viewModelScope.launch { preferences.saveVolume(clamped) }
        // The running service is told about the new volume only during PLAYING or BUFFERING. In
        // other phases only the state and the saved preference change.
        if (mutableState.value.playbackPhase in setOf(PlaybackPhase.PLAYING, PlaybackPhase.BUFFERING)) {
            PlaybackService.setVolume(context.applicationContext, clamped)
        }
    }

    fun selectedStation(): Station? =
        allStations().firstOrNull { it.id == mutableState.value.selectedStationId }

    fun selectedCategoryStations(): List<Station> =
        mutableState.value.categories[mutableState.value.selectedCategory].orEmpty()

    /**
     * Only ids that match a loaded station are returned. Stored ids with no matching station
     * remain saved but are not shown.
     */
    fun favoriteStations(): List<Station> {
        val ids = mutableState.value.favoriteStationIds
        return allStations().filter { it.id in ids }
    }

    private fun moveAndPlay(context: Context, direction: Int) {
        val stations = allStations()
        if (stations.isEmpty()) return
        // A missing selection gives -1, which is raised to 0. So next plays index 1 and previous
        // plays the last station.
        val currentIndex = stations.indexOfFirst { it.id == mutableState.value.selectedStationId }.coerceAtLeast(0)
        // Wraps around in both directions.
        val nextIndex = (currentIndex + direction + stations.size) % stations.size
        val station = stations[nextIndex]
        // The selection is updated before starting the service, so the status collector will not
        // replace it with the playing station.
        select(station)
        PlaybackService.startStation(context.applicationContext, station)
    }

    private fun allStations(): List<Station> = mutableState.value.stations

    /**
     * Returns null when no loaded station has the id, which includes every id while the list is
     * still empty.
     */
    private fun categoryFor(stationId: String?): String? =
        allStations().firstOrNull { it.id == stationId }?.category
}
