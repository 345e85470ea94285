/*
 * Room database that holds the verified segment table, stored under a fixed file name and opened
 * with the application context.
 */
package one.pivinko.radio.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising this version deletes every stored segment row on the next open, since the builder
 * registers no migrations.
 */
@Database(entities = [BufferSegmentEntity::class], version = 3, exportSchema = false)
abstract class BufferIndexDatabase : RoomDatabase() {
    abstract fun bufferIndexDao(): BufferIndexDao

    companion object {
        /**
         * Each call builds a new database object over the same file.
         */
        fun open(context: Context): BufferIndexDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                BufferIndexDatabase::class.java,
                "play2_verified_hls"
            )
                // Schema changes drop and recreate the tables instead of migrating.
                .fallbackToDestructiveMigration()
                .build()
    }
}
