/*
 * Streams a segment into a .partial file while hashing it, then checks the written file for its
 * expected length, SHA-256 and whole transport stream packets. A file that passes is renamed to
 * its stable .ts name and recorded as ready in the index. A failure on the way removes the file it
 * left, so a stable file only stays once its index row is written. On startup, recover deletes
 * leftover partial files and every indexed row whose file no longer passes the same check, and
 * returns the rows that do.
 */
package one.pivinko.radio.storage

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

class FileVerifiedSegmentStore(
    private val root: File,
    private val index: SegmentIndex,
) : VerifiedSegmentStore {
    override suspend fun write(segment: SegmentToStore, input: InputStream): BufferSegmentEntity? {
        val stationDirectory = File(root, safeStationId(segment.stationId)).apply { mkdirs() }
        // The name combines source id, sequence and discontinuity generation, so source a/b,
        // sequence 12, generation 3 gives a_b-12-3.
        val base = "${safeStationId(segment.sourceId)}-${segment.sequence}-${segment.discontinuityGeneration}"
        val partial = File(stationDirectory, "$base.ts.partial")
        val stable = File(stationDirectory, "$base.ts")
        // Clears a partial file left by an earlier attempt with the same name before writing
        // again.
        partial.delete()
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        try {
            input.use { source ->
                BufferedOutputStream(partial.outputStream()).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        // A zero-length read carries no data and is simply retried.
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                    }
                    output.flush()
                }
            }
            val hash = digest.digest().toHex()
            // Re-reads the file from disk so the stored bytes, not only the streamed ones, match
            // the count and hash and form sync-aligned packets.
            if (!verifyFile(partial, bytes, hash)) {
                partial.delete()
                return null
            }
            // If the rename fails, the partial file is discarded and null is returned instead of
            // an index row.
            if (!partial.renameTo(stable)) {
                partial.delete()
                return null
            }
            val row = BufferSegmentEntity(
                stationId = segment.stationId,
                sourceId = segment.sourceId,
                sequence = segment.sequence,
                discontinuityGeneration = segment.discontinuityGeneration,
                durationMs = segment.durationMs,
                sourceUri = segment.sourceUri,
                localPath = stable.absolutePath,
                sha256 = hash,
                byteCount = bytes,
                state = BufferSegmentState.READY,
            )
            // If indexing throws, the stable file is removed so no file outlives a missing row,
            // and the exception passes on to the outer handler.
            try {
                index.upsertReady(row)
                return row
            } catch (exception: Exception) {
                stable.delete()
                throw exception
            }
        } catch (exception: Exception) {
            partial.delete()
            throw exception
        }
    }

    override suspend fun recover(): List<BufferSegmentEntity> {
        // Partial files are never indexed, so any left by an interrupted write are deleted here.
        root.walkTopDown().filter { it.isFile && it.name.endsWith(".partial") }.forEach(File::delete)
        return index.allReady().filter { entity ->
            val valid = entity.state == BufferSegmentState.READY && verifyFile(File(entity.localPath), entity.byteCount, entity.sha256)
            if (!valid) {
                File(entity.localPath).delete()
                index.delete(entity)
            }
            valid
        }
    }

    override suspend fun delete(segment: BufferSegmentEntity) {
        index.delete(segment)
        File(segment.localPath).delete()
    }

    companion object {
        private const val TS_PACKET_BYTES = 188
        private const val TS_SYNC_BYTE: Byte = 0x47

        fun safeStationId(stationId: String): String =
            stationId.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "station" }

        fun verifyFile(file: File, expectedByteCount: Long, expectedHash: String): Boolean {
            return try {
                // Cheap size checks run before any hashing, and a zero or negative expected count
                // fails.
                if (!file.isFile || file.length() != expectedByteCount || expectedByteCount <= 0) {
                    false
                } else {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var bytes = 0L
                    val scanned = file.inputStream().buffered().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // Counts bytes across reads so packet starts stay tracked over buffer
                        // edges; offsets 0, 188, 376 and so on must hold the sync byte.
                        var packetOffset = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            // Every transport stream packet has to start with the sync byte.
                            for (index in 0 until read) {
                                if (packetOffset % TS_PACKET_BYTES == 0 && buffer[index] != TS_SYNC_BYTE) return@use false
                                packetOffset++
                            }
                            digest.update(buffer, 0, read)
                            bytes += read
                        }
                        true
                    }
                    // Also demands a whole number of packets, so 376 bytes passes while 377 fails.
                    scanned && bytes == expectedByteCount && bytes % TS_PACKET_BYTES == 0L &&
                        digest.digest().toHex() == expectedHash
                }
            } catch (exception: IOException) {
                // A read error counts as a failed check instead of propagating.
                false
            }
        }
    }
}
