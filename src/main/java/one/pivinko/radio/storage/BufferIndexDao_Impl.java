/*
 * Stores and reads rows of the buffer_segments table for BufferIndexDao through Room. The
 * constructor builds two statement adapters once: an INSERT OR REPLACE over all ten columns and a
 * DELETE keyed on four columns. upsert and delete run them, each inside its own transaction. The
 * two queries return only rows whose state is 'READY', for one station or for every station, and
 * map them column by column into BufferSegmentEntity. Every method hands its work to
 * CoroutinesRoom.execute and finishes through a Kotlin Continuation, and all of them share the one
 * RoomDatabase passed in.
 */
package one.pivinko.radio.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class BufferIndexDao_Impl implements BufferIndexDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused by every upsert call, so the INSERT statement is prepared per database
   * rather than per segment.
   */
  private final EntityInsertionAdapter<BufferSegmentEntity> __insertionAdapterOfBufferSegmentEntity;

  private final EntityDeletionOrUpdateAdapter<BufferSegmentEntity> __deletionAdapterOfBufferSegmentEntity;

  public BufferIndexDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBufferSegmentEntity = new EntityInsertionAdapter<BufferSegmentEntity>(__db) {
      @Override
      protected String createQuery() {
        // Under SQLite's INSERT OR REPLACE, a row that violates a unique or primary-key constraint
        // of the table is deleted and the new one inserted, so an upsert overwrites all ten
        // columns instead of failing.
        return "INSERT OR REPLACE INTO `buffer_segments` (`stationId`,`sourceId`,`sequence`,`discontinuityGeneration`,`durationMs`,`sourceUri`,`localPath`,`sha256`,`byteCount`,`state`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BufferSegmentEntity entity) {
        // Positions 1 to 10 follow the column list in createQuery. sequence,
        // discontinuityGeneration, durationMs and byteCount are bound as integers and the other
        // six as text; reordering either side writes values into the wrong columns.
        statement.bindString(1, entity.getStationId());
        statement.bindString(2, entity.getSourceId());
        statement.bindLong(3, entity.getSequence());
        statement.bindLong(4, entity.getDiscontinuityGeneration());
        statement.bindLong(5, entity.getDurationMs());
        statement.bindString(6, entity.getSourceUri());
        statement.bindString(7, entity.getLocalPath());
        statement.bindString(8, entity.getSha256());
        statement.bindLong(9, entity.getByteCount());
        // state is stored as free text, and both read queries compare it to the literal 'READY',
        // so a row is returned only if it was written with exactly that spelling and case.
        statement.bindString(10, entity.getState());
      }
    };
    this.__deletionAdapterOfBufferSegmentEntity = new EntityDeletionOrUpdateAdapter<BufferSegmentEntity>(__db) {
      @Override
      protected String createQuery() {
        // Rows match on stationId, sourceId, sequence and discontinuityGeneration only, so every
        // other field of the passed segment is ignored. A segment with no matching row deletes
        // nothing and raises no error.
        return "DELETE FROM `buffer_segments` WHERE `stationId` = ? AND `sourceId` = ? AND `sequence` = ? AND `discontinuityGeneration` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BufferSegmentEntity entity) {
        // These four bindings must stay in the same order as the placeholders in the DELETE.
        statement.bindString(1, entity.getStationId());
        statement.bindString(2, entity.getSourceId());
        statement.bindLong(3, entity.getSequence());
        statement.bindLong(4, entity.getDiscontinuityGeneration());
      }
    };
  }

  @Override
  public Object upsert(final BufferSegmentEntity segment,
      final Continuation<? super Unit> $completion) {
    // The true flag tells Room this work is transactional, so it runs off the caller's thread on
    // Room's transaction executor. The callable still opens the transaction itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back. The exception then reaches the caller through the
        // continuation.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBufferSegmentEntity.insert(segment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final BufferSegmentEntity segment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows it deleted, but that count is dropped here. A caller
          // therefore cannot tell whether a matching row existed.
          __deletionAdapterOfBufferSegmentEntity.handle(segment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object readySegmentsForStation(final String stationId,
      final Continuation<? super List<BufferSegmentEntity>> $completion) {
    // Sorting by sequence and then discontinuityGeneration puts segments in playback order within
    // the station. For example, rows (seq 5, gen 1), (seq 4, gen 2) and (seq 5, gen 0) come back
    // as (4,2), (5,0), (5,1).
    final String _sql = "SELECT * FROM buffer_segments WHERE stationId = ? AND state = 'READY' ORDER BY sequence ASC, discontinuityGeneration ASC";
    // A pooled query with one argument slot; it must be released once the cursor is done, which
    // the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, stationId);
    // Lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened, which is enough for a single SELECT.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BufferSegmentEntity>>() {
      @Override
      public List<BufferSegmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A renamed or dropped
          // column makes this throw on the first call instead of silently reading the wrong field.
          final int _cursorIndexOfStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "stationId");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfDiscontinuityGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuityGeneration");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          // Presized to the row count. With no READY rows the loop never runs and an empty list is
          // returned, never null.
          final List<BufferSegmentEntity> _result = new ArrayList<BufferSegmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BufferSegmentEntity _item;
            final String _tmpStationId;
            _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final long _tmpDiscontinuityGeneration;
            _tmpDiscontinuityGeneration = _cursor.getLong(_cursorIndexOfDiscontinuityGeneration);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final String _tmpSourceUri;
            _tmpSourceUri = _cursor.getString(_cursorIndexOfSourceUri);
            final String _tmpLocalPath;
            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            final String _tmpSha256;
            _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            // Arguments must follow the BufferSegmentEntity constructor's parameter order. Several
            // neighbours share a type (String or long), so a swap would still compile.
            _item = new BufferSegmentEntity(_tmpStationId,_tmpSourceId,_tmpSequence,_tmpDiscontinuityGeneration,_tmpDurationMs,_tmpSourceUri,_tmpLocalPath,_tmpSha256,_tmpByteCount,_tmpState);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both steps run even if mapping throws: the cursor is closed and the statement goes
          // back to Room's pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object allReadySegments(
      final Continuation<? super List<BufferSegmentEntity>> $completion) {
    // Sorting by stationId first keeps each station's segments together, and sequence and
    // discontinuityGeneration order them within it. For example, station "a" seq 2 comes before
    // "b" seq 1, and "b" seq 1 comes before "b" seq 3.
    final String _sql = "SELECT * FROM buffer_segments WHERE state = 'READY' ORDER BY stationId ASC, sequence ASC, discontinuityGeneration ASC";
    // No placeholders, so zero argument slots; the statement is still pooled and released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only like readySegmentsForStation, so no transaction is requested, and the cancellation
    // signal ties the query to the caller's coroutine.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BufferSegmentEntity>>() {
      @Override
      public List<BufferSegmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "stationId");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfDiscontinuityGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuityGeneration");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          // The mapping below repeats readySegmentsForStation column for column, so a schema
          // change has to be applied in both loops.
          final List<BufferSegmentEntity> _result = new ArrayList<BufferSegmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BufferSegmentEntity _item;
            final String _tmpStationId;
            _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpSequence;
            _tmpSequence = _cursor.getLong(_cursorIndexOfSequence);
            final long _tmpDiscontinuityGeneration;
            _tmpDiscontinuityGeneration = _cursor.getLong(_cursorIndexOfDiscontinuityGeneration);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final String _tmpSourceUri;
            _tmpSourceUri = _cursor.getString(_cursorIndexOfSourceUri);
            final String _tmpLocalPath;
            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            final String _tmpSha256;
            _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            _item = new BufferSegmentEntity(_tmpStationId,_tmpSourceId,_tmpSequence,_tmpDiscontinuityGeneration,_tmpDurationMs,_tmpSourceUri,_tmpLocalPath,_tmpSha256,_tmpByteCount,_tmpState);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Empty because every column maps straight to a String or long, so this DAO needs no type
   * converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
