/*
 * The possible buffer states, each carrying the longest contiguous duration except Empty.
 */
package one.pivinko.radio.buffer

sealed interface BufferState {
    data object Empty : BufferState
    data class Insufficient(val contiguousDurationMs: Long) : BufferState
    data class Ready(val contiguousDurationMs: Long) : BufferState
}
