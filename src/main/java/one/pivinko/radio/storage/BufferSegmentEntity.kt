/*
 * One stored stream segment: its station, source and sequence, where it was fetched from, where
 * the local copy lives, its SHA-256 digest, its byte count and a state string.
 */
package one.pivinko.radio.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Because the key joins station, source and sequence, the same sequence number from two sources of
 * one station is stored as two rows.
 */
@Entity(tableName = "verified_segments", primaryKeys = ["station_id", "source_id", "sequence"])
data class BufferSegmentEntity(
    @ColumnInfo(name = "station_id") val stationId: String,
    @ColumnInfo(name = "source_id", defaultValue = "") val sourceId: String,
    @ColumnInfo(name = "sequence") val sequence: Long,
    @ColumnInfo(name = "discontinuity_generation", defaultValue = "0") val discontinuityGeneration: Long,
    @ColumnInfo(name = "duration_ms") val durationMs: Long,
    @ColumnInfo(name = "source_uri") val sourceUri: String,
    @ColumnInfo(name = "local_path") val localPath: String,
    @ColumnInfo(name = "sha256") val sha256: String,
    @ColumnInfo(name = "byte_count") val byteCount: Long,
    @ColumnInfo(name = "state") val state: String = BufferSegmentState.READY
)
