/*
 * Counts consecutive connection losses. The first loss reconnects at once, and later losses get a
 * retry delay that doubles with each attempt, capped at MAX_RETRY_DELAY_MS. A successful
 * connection resets the count.
 */
package one.pivinko.radio.buffer

class ExponentialReconnectController(
    private val retryDelayMs: Long = 1_000,
) : ReconnectController {
    init {
        require(retryDelayMs > 0)
    }

    override var failedAttempts: Long = 0
        private set

    override fun onConnectionLost(): ReconnectAction {
        if (failedAttempts < Long.MAX_VALUE) failedAttempts += 1
        return if (failedAttempts == 1L) {
            ReconnectAction.ReconnectImmediately
        } else {
            ReconnectAction.ScheduleRetry(failedAttempts, delayFor(failedAttempts))
        }
    }

    override fun onConnectionEstablished() {
        failedAttempts = 0
    }

    private fun delayFor(attempt: Long): Long {
        var delay = minOf(retryDelayMs, MAX_RETRY_DELAY_MS)
        // With the default of 1000 ms, attempt 2 waits 1000 ms, attempt 3 waits 2000 ms, and
        // attempt 4 and later wait 3000 ms.
        var remainingDoublings = attempt - 2
        while (remainingDoublings > 0 && delay < MAX_RETRY_DELAY_MS) {
            delay = minOf(delay * 2, MAX_RETRY_DELAY_MS)
            remainingDoublings -= 1
        }
        return delay
    }
}
