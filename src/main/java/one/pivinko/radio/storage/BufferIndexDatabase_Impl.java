/*
 * Creates and opens the SQLite store behind BufferIndexDatabase with a single table,
 * buffer_segments, and hands out one shared BufferIndexDao_Impl for it. createOpenHelper puts a
 * RoomOpenHelper callback at schema version 3 into the configured open-helper factory. That
 * callback creates or drops the table and passes create, open and destructive-migration events on
 * to the registered callbacks. The invalidation tracker watches buffer_segments, and
 * clearAllTables empties the table in one transaction.
 */
package one.pivinko.radio.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

/**
 * Room implementation of BufferIndexDatabase, which Room.databaseBuilder loads by name. The table
 * holds the columns that BufferIndexDao_Impl reads and writes, typed as BufferSegmentEntity
 * declares them.
 */
public final class BufferIndexDatabase_Impl extends BufferIndexDatabase {
  /**
   * Volatile, so the unlocked read in bufferIndexDao sees a fully built instance published by
   * another thread.
   */
  private volatile BufferIndexDao _bufferIndexDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper records the identity hash and, on a version change, drops and recreates the
    // tables through dropAllTables and createAllTables (the destructive fallback).
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // The primary key is station, source and sequence together, so the same sequence from two
        // sources of one station gives two rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `buffer_segments` (`stationId` TEXT NOT NULL, `sourceId` TEXT NOT NULL DEFAULT '', `sequence` INTEGER NOT NULL, `discontinuityGeneration` INTEGER NOT NULL DEFAULT 0, `durationMs` INTEGER NOT NULL, `sourceUri` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, `state` TEXT NOT NULL, PRIMARY KEY(`stationId`, `sourceId`, `sequence`))");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `buffer_segments`");
        // The callback list is read into a local once, so the null check and the loop see the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker starts and before callbacks run, so
        // both can already use the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The table is not read here; the schema is reported valid on every open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "254bb9da54c97ae914c8bc3bb2586d3c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of buffer_segments are told of changes after writes through this database.
    return new InvalidationTracker(this, "buffer_segments");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries are allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `buffer_segments`");
      super.setTransactionSuccessful();
    } finally {
      // Without setTransactionSuccessful, as when the delete throws, endTransaction rolls the
      // transaction back.
      super.endTransaction();
    }
  }

  @Override
  public BufferIndexDao bufferIndexDao() {
    // Fast path with no lock once the DAO exists; the synchronized block checks again so only one
    // instance is ever created.
    if (_bufferIndexDao != null) {
      return _bufferIndexDao;
    }
    synchronized (this) {
      if (_bufferIndexDao == null) {
        _bufferIndexDao = new BufferIndexDao_Impl(this);
      }
      return _bufferIndexDao;
    }
  }
}
