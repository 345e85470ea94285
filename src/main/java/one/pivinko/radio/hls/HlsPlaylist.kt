/*
 * Links stored segment rows to the buffer's retained-window policy: URI resolution, row
 * conversion, and narrowing rows to the policy's window.
 */
package one.pivinko.radio.hls

import java.net.URI
import one.pivinko.radio.buffer.BufferedSegment
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.BufferSegmentEntity

fun resolvePlaylistUri(playlistUri: String, reference: String): String =
    URI(playlistUri).resolve(reference).toString()

fun BufferSegmentEntity.asBufferedSegment(): BufferedSegment =
    BufferedSegment(
        sequence = sequence,
        discontinuityGeneration = discontinuityGeneration,
        durationMs = durationMs,
    )

fun retainedVerifiedWindow(
    segments: List<BufferSegmentEntity>,
    policy: RetainedWindowPolicy = RetainedWindowPolicy(),
): List<BufferSegmentEntity> {
    val retained = policy.retainedWindow(segments.map { it.asBufferedSegment() })
    // Rows are matched back to the retained window by (sequence, generation).
    val keys = retained.map { it.sequence to it.discontinuityGeneration }.toSet()
    // The result is sorted by sequence and then generation, whatever the input order, and two rows
    // with the same key are both kept.
    return segments
        .filter { (it.sequence to it.discontinuityGeneration) in keys }
        .sortedWith(compareBy({ it.sequence }, { it.discontinuityGeneration }))
}
