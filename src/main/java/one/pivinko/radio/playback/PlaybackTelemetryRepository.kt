/*
 * Single shared holder of the newest PlaybackTelemetry; update replaces the whole snapshot, and
 * collectors read it through the read-only StateFlow.
 */
package one.pivinko.radio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object PlaybackTelemetryRepository {
    private val mutableTelemetry = MutableStateFlow(PlaybackTelemetry())
    val telemetry: StateFlow<PlaybackTelemetry> = mutableTelemetry.asStateFlow()

    fun update(telemetry: PlaybackTelemetry) {
        mutableTelemetry.value = telemetry
    }
}
