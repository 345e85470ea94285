/*
 * Room access to the verified segment index: upsert and delete by primary key, plus reads limited
 * to rows whose state is READY.
 */
package one.pivinko.radio.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface BufferIndexDao {
    /**
     * Matches existing rows on the composite key of station, source and sequence.
     */
    @Upsert
    suspend fun upsert(segment: BufferSegmentEntity)

    @Delete
    suspend fun delete(segment: BufferSegmentEntity)

    /**
     * Rows in any state other than READY are left out, and results come back in ascending
     * sequence.
     */
    @Query(
        "SELECT * FROM verified_segments " +
            "WHERE station_id = :stationId AND state = 'READY' " +
            "ORDER BY sequence"
    )
    suspend fun readySegmentsForStation(stationId: String): List<BufferSegmentEntity>

    @Query("SELECT * FROM verified_segments WHERE state = 'READY'")
    suspend fun allReadySegments(): List<BufferSegmentEntity>
}
