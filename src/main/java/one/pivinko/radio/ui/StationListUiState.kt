/*
 * Holds one immutable snapshot of the station list screen: the station catalogue and categories,
 * selection, current playback phase, titles and telemetry, offline intent, verified buffer
 * snapshot, favourites, volume and any error message.
 */
package one.pivinko.radio.ui

import one.pivinko.radio.api.Station
import one.pivinko.radio.hls.VerifiedBufferSnapshot
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.playback.PlaybackTelemetry
import one.pivinko.radio.storage.LastPlayIntent

/**
 * The defaults describe the first state before anything loads: loading is true, collections are
 * empty, playback is STOPPED and volume is 1f. Selected and playing stations are separate fields.
 */
data class StationListUiState(
    val loading: Boolean = true,
    val stations: List<Station> = emptyList(),
    val categories: Map<String, List<Station>> = emptyMap(),
    val selectedCategory: String? = null,
    val selectedStationId: String? = null,
    val playbackStationId: String? = null,
    val playbackPhase: PlaybackPhase = PlaybackPhase.STOPPED,
    val playbackDetail: String? = null,
    val playbackStationName: String? = null,
    val playbackTrackTitle: String? = null,
    val playbackTelemetry: PlaybackTelemetry = PlaybackTelemetry(),
    val offlineStation: LastPlayIntent? = null,
    val verifiedBuffer: VerifiedBufferSnapshot? = null,
    val favoriteStationIds: Set<String> = emptySet(),
    val volume: Float = 1f,
    val error: String? = null,
)
