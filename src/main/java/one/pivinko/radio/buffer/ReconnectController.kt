package one.pivinko.radio.buffer

/**
 * Decides the reaction to each lost connection from consecutive failures.
 */
interface ReconnectController {
    val failedAttempts: Long

    fun onConnectionLost(): ReconnectAction
    fun onConnectionEstablished()
}
