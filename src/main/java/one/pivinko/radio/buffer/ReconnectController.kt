/*
 * The contract for counting connection losses and choosing each reconnect action.
 */
package one.pivinko.radio.buffer

interface ReconnectController {
    val failedAttempts: Long

    fun onConnectionLost(): ReconnectAction
    fun onConnectionEstablished()
}

const val MAX_RETRY_DELAY_MS: Long = 3_000
