/*
 * Declares suspend operations for listing, saving and removing ready buffer segments, for one
 * station or all stations.
 */
package one.pivinko.radio.storage

interface SegmentIndex {
    suspend fun readyForStation(stationId: String): List<BufferSegmentEntity>
    suspend fun allReady(): List<BufferSegmentEntity>
    suspend fun upsertReady(segment: BufferSegmentEntity)
    suspend fun delete(segment: BufferSegmentEntity)
}
