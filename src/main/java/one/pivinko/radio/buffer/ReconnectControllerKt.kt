@file:JvmName("ReconnectControllerKt")

package one.pivinko.radio.buffer

/**
 * Cap on every scheduled retry, including the configured base delay.
 */
const val MAX_RETRY_DELAY_MS: Long = 3_000
