/*
 * Tells the caller to reconnect now or to wait delayMs before a numbered attempt.
 */
package one.pivinko.radio.buffer

sealed interface ReconnectAction {
    data object ReconnectImmediately : ReconnectAction
    data class ScheduleRetry(val attempt: Long, val delayMs: Long) : ReconnectAction
}
