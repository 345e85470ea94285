/*
 * Constants for the state column; READY must match the literal used in the DAO queries.
 */
package one.pivinko.radio.storage

object BufferSegmentState {
    const val READY = "READY"
}
