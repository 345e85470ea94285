/*
 * Defines how a segment is written from an input stream, deleted and recovered, plus a lowercase
 * hex helper for byte arrays.
 */
package one.pivinko.radio.storage

import java.io.IOException
import java.io.InputStream
import java.security.NoSuchAlgorithmException

interface VerifiedSegmentStore {
    /**
     * Callers must handle I/O and algorithm lookup exceptions, and a null result when no entity is
     * produced.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend fun write(segment: SegmentToStore, input: InputStream): BufferSegmentEntity?
    suspend fun delete(segment: BufferSegmentEntity)
    suspend fun recover(): List<BufferSegmentEntity>
}

/** Lowercase hex string, two digits per byte. */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
