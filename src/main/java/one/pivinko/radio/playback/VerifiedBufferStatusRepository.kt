/*
 * Process-wide holder of the newest verified buffer snapshot, which is null at start and after
 * clear.
 */
package one.pivinko.radio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import one.pivinko.radio.hls.VerifiedBufferSnapshot

/**
 * Holds the latest verified buffer snapshot of the current process for observers.
 */
object VerifiedBufferStatusRepository {
    private val mutableStatus = MutableStateFlow<VerifiedBufferSnapshot?>(null)
    /**
     * asStateFlow exposes a read-only view, so only update and clear can change the value.
     */
    val status: StateFlow<VerifiedBufferSnapshot?> = mutableStatus.asStateFlow()

    fun update(status: VerifiedBufferSnapshot) {
        // StateFlow compares by equality, so setting a value equal to the current one emits
        // nothing to collectors.
        mutableStatus.value = status
    }

    fun clear() {
        mutableStatus.value = null
    }
}
