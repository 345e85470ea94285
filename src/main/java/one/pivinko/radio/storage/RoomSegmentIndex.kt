/*
 * Implements SegmentIndex by passing each call directly to BufferIndexDao, adding no caching,
 * filtering or checks of its own.
 */
package one.pivinko.radio.storage

class RoomSegmentIndex(
    private val dao: BufferIndexDao,
) : SegmentIndex {
    override suspend fun readyForStation(stationId: String): List<BufferSegmentEntity> =
        dao.readySegmentsForStation(stationId)

    override suspend fun allReady(): List<BufferSegmentEntity> = dao.allReadySegments()
    /**
     * The segment is stored exactly as given; readiness is not set here.
     */
    override suspend fun upsertReady(segment: BufferSegmentEntity) = dao.upsert(segment)
    override suspend fun delete(segment: BufferSegmentEntity) = dao.delete(segment)
}
