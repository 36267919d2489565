/*
 * Persists Activation rows in a Room database and reads them back. Each write method opens its own
 * transaction, runs one adapter or shared statement built in the constructor, marks the
 * transaction successful and ends it in a finally block, so a thrown exception rolls the write
 * back. The adapters hold the SQL and the binding of each column, and typeConverter is shared by
 * every path that writes or reads the type column. getActivations returns an RxJava Single that
 * queries on each subscription, while getActivationsSince queries on the calling thread.
 */
package com.evdaro.installer.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.db.Activation;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ActivationDao2 extends ActivationDao {
  private final RoomDatabase database;

  /**
   * Maps Activation.ActivationType to the text stored in the type column and back; when it yields
   * a null string, that column is bound as SQL NULL.
   */
  private final Activation.ActivationTypeConverter typeConverter = new Activation.ActivationTypeConverter();

  /**
   * INSERT OR REPLACE: a row that clashes with an existing key or unique constraint replaces the
   * old row instead of making the insert fail.
   */
  private final EntityInsertionAdapter<Activation> insertAdapter;

  /**
   * Matches rows by kickId alone; every other field of the passed object is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<Activation> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<Activation> updateAdapter;

  /**
   * One reusable statement that empties the table; each use must acquire it and release it
   * afterwards.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public ActivationDao2(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<Activation>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Activation` (`packageName`,`trigger`,`type`,`delay`,`extra`,`kickId`,`kickVersion`,`timeStamp`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Positions 1 to 8 follow the column list in createQuery; nullable strings are bound as NULL
      // when absent, and the numeric fields are always bound as longs.
      @Override
      public void bind(SupportSQLiteStatement stmt, Activation value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getTrigger() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrigger());
        }
        final String _tmp;
        // The enum goes through the shared converter because SQLite stores it as text.
        _tmp = typeConverter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getDelay());
        if (value.getExtra() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getExtra());
        }
        stmt.bindLong(6, value.getKickId());
        stmt.bindLong(7, value.getKickVersion());
        stmt.bindLong(8, value.getTimeStamp());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Activation>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Activation` WHERE `kickId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activation value) {
        stmt.bindLong(1, value.getKickId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Activation>(database) {
      @Override
      public String createQuery() {
        // kickId is bound both in SET and in WHERE, so the row is found by the object's current
        // kickId and that key keeps its value. If no row has that kickId, nothing is written and
        // no error is raised; OR ABORT makes a constraint violation throw and undo the statement.
        return "UPDATE OR ABORT `Activation` SET `packageName` = ?,`trigger` = ?,`type` = ?,`delay` = ?,`extra` = ?,`kickId` = ?,`kickVersion` = ?,`timeStamp` = ? WHERE `kickId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activation value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getTrigger() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrigger());
        }
        final String _tmp;
        _tmp = typeConverter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getDelay());
        if (value.getExtra() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getExtra());
        }
        stmt.bindLong(6, value.getKickId());
        stmt.bindLong(7, value.getKickVersion());
        stmt.bindLong(8, value.getTimeStamp());
        // Ninth placeholder feeds the WHERE clause, not a column.
        stmt.bindLong(9, value.getKickId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Activation";
        return _query;
      }
    };
  }

  @Override
  public long insertAndGetRowId(Activation activation) {
    // Room check that throws if this call would run inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row.
      long _result = insertAdapter.insertAndReturnId(activation);
      // Without this call endTransaction rolls back, which is what happens when the adapter throws
      // before reaching it.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(Activation... activation) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All passed rows share one transaction, so either every row is written or none is; an empty
      // array commits an empty transaction.
      insertAdapter.insert(activation);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(List<? extends Activation> activation) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Writes through the insert adapter, not the update adapter, so rows absent from the table
      // are added and rows with a conflicting key are replaced, all in one transaction.
      insertAdapter.insert(activation);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(Activation activation) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The adapter returns the number of deleted rows, which is discarded; a missing kickId
      // deletes nothing without error.
      deleteAdapter.handle(activation);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(List<? extends Activation> activations) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Only deletes: each list element removes the row with its kickId, and nothing is inserted
      // or updated by this call.
      deleteAdapter.handleMultiple(activations);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(Activation model) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The count of changed rows is discarded, so an update that matches no kickId is silent.
      updateAdapter.handle(model);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAllActivations() {
    database.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the statement goes
    // back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public Single<List<Activation>> getActivations() {
    final String _sql = "SELECT * FROM Activation";
    // Acquired once per getActivations call and released only in the callable's finalize, so the
    // same statement serves every subscription to the returned Single.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Single runs call() on each subscription; the list is never null, so an empty table
    // yields an empty list.
    return RxRoom.createSingle(new Callable<List<Activation>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Activation> call() throws Exception {
        // The query runs without an enclosing transaction (false) and without a cancellation
        // signal (null).
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes are looked up by name once before the loop, so the column order of SELECT *
          // does not matter; a missing column throws here.
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
          final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
          final int _cursorIndexOfKickId = CursorUtil.getColumnIndexOrThrow(_cursor, "kickId");
          final int _cursorIndexOfKickVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kickVersion");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          // Sized from the row count so the list does not grow while filling.
          final List<Activation> _result = new ArrayList<Activation>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Activation _item;
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTrigger;
            _tmpTrigger = _cursor.getString(_cursorIndexOfTrigger);
            final Activation.ActivationType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            // The stored text goes back through the same converter used when binding.
            _tmpType = typeConverter.fromString(_tmp);
            final long _tmpDelay;
            _tmpDelay = _cursor.getLong(_cursorIndexOfDelay);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            final long _tmpKickId;
            _tmpKickId = _cursor.getLong(_cursorIndexOfKickId);
            final long _tmpKickVersion;
            _tmpKickVersion = _cursor.getLong(_cursorIndexOfKickVersion);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            // Argument order must match the Activation constructor; swapping two long values would
            // compile but mix up the fields.
            _item = new Activation(_tmpPackageName,_tmpTrigger,_tmpType,_tmpDelay,_tmpExtra,_tmpKickId,_tmpKickVersion,_tmpTimeStamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even if a conversion throws.
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<Activation> getActivationsSince(long midnight) {
    final String _sql = "SELECT * FROM Activation WHERE timeStamp < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, midnight);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfKickId = CursorUtil.getColumnIndexOrThrow(_cursor, "kickId");
      final int _cursorIndexOfKickVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kickVersion");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final List<Activation> _result = new ArrayList<Activation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Activation _item;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpTrigger;
        _tmpTrigger = _cursor.getString(_cursorIndexOfTrigger);
        final Activation.ActivationType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = typeConverter.fromString(_tmp);
        final long _tmpDelay;
        _tmpDelay = _cursor.getLong(_cursorIndexOfDelay);
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        final long _tmpKickId;
        _tmpKickId = _cursor.getLong(_cursorIndexOfKickId);
        final long _tmpKickVersion;
        _tmpKickVersion = _cursor.getLong(_cursorIndexOfKickVersion);
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        _item = new Activation(_tmpPackageName,_tmpTrigger,_tmpType,_tmpDelay,_tmpExtra,_tmpKickId,_tmpKickVersion,_tmpTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike getActivations, the statement is released here because it serves exactly one query.
      _statement.release();
    }
  }
}
