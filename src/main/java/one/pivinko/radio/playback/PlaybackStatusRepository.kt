/*
 * Single shared store for the latest PlaybackStatus; each update replaces the whole snapshot, and
 * StateFlow skips values equal to the current one.
 */
package one.pivinko.radio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object PlaybackStatusRepository {
    private val mutableStatus = MutableStateFlow(PlaybackStatus())
    val status: StateFlow<PlaybackStatus> = mutableStatus.asStateFlow()

    fun update(status: PlaybackStatus) {
        mutableStatus.value = status
    }
}
