/*
 * Stores and reads AppUsage rows in the Room table AppUsage, where deletes and updates find a row
 * by its id column. The constructor builds the statement adapters once, and each write wraps its
 * statement in a transaction that commits only if the statement finishes without throwing. Inserts
 * turn an id of 0 into NULL through nullif, and insertAndGetRowId returns the row ID SQLite
 * reports. Both reads return Singles that run their query inside a transaction when subscribed.
 */
package com.evdaro.w.installer.database;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.w.installer.model.db.AppUsage;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppUsageDao_Impl extends AppUsageDao {
  // Room database that supplies the connection and the transactions for every method.
  private final RoomDatabase database;

  private final EntityInsertionAdapter<AppUsage> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<AppUsage> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<AppUsage> updateAdapter;

  public AppUsageDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<AppUsage>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL when the id is 0. An item with id 0 is inserted with a NULL id,
        // letting SQLite choose a key for an integer primary key. An item with id 42 is written as
        // 42 and, through OR REPLACE, replaces any existing row 42.
        return "INSERT OR REPLACE INTO `AppUsage` (`packageName`,`lastTimeUsed`,`timeInForeground`,`firstTimeStamp`,`lastTimeStamp`,`interval`,`startDate`,`endDate`,`cntId`,`id`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppUsage value) {
        if (value.getPackageName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getPackageName());
        }
        // These values are bound straight with bindLong with no null branch, unlike packageName
        // above.
        statement.bindLong(2, value.getLastTimeUsed());
        statement.bindLong(3, value.getTimeInForeground());
        statement.bindLong(4, value.getFirstTimeStamp());
        statement.bindLong(5, value.getLastTimeStamp());
        // interval is bound as a long here but read back with getInt in getAppUsages.
        statement.bindLong(6, value.getInterval());
        statement.bindLong(7, value.getStartDate());
        statement.bindLong(8, value.getEndDate());
        statement.bindLong(9, value.getCntId());
        statement.bindLong(10, value.getId());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AppUsage>(database) {
      @Override
      public String createQuery() {
        // Matches by id alone.
        return "DELETE FROM `AppUsage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppUsage value) {
        // Only the id is bound, so the other fields of the passed object do not affect which row
        // is deleted.
        statement.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<AppUsage>(database) {
      @Override
      public String createQuery() {
        // Every column, id included, is set from the object, and the row is then found by that
        // same id.
        return "UPDATE OR ABORT `AppUsage` SET `packageName` = ?,`lastTimeUsed` = ?,`timeInForeground` = ?,`firstTimeStamp` = ?,`lastTimeStamp` = ?,`interval` = ?,`startDate` = ?,`endDate` = ?,`cntId` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppUsage value) {
        if (value.getPackageName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getPackageName());
        }
        statement.bindLong(2, value.getLastTimeUsed());
        statement.bindLong(3, value.getTimeInForeground());
        statement.bindLong(4, value.getFirstTimeStamp());
        statement.bindLong(5, value.getLastTimeStamp());
        statement.bindLong(6, value.getInterval());
        statement.bindLong(7, value.getStartDate());
        statement.bindLong(8, value.getEndDate());
        statement.bindLong(9, value.getCntId());
        statement.bindLong(10, value.getId());
        // Parameter 11 is the WHERE key. Because it equals parameter 10, the id of the updated row
        // stays the same. Unlike the insert, 0 is bound as 0 here and only matches a row with id
        // 0.
        statement.bindLong(11, value.getId());
      }
    };
  }

  @Override
  public long insertAndGetRowId(AppUsage appUsage) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // For an item with id 0, this return value is how the caller gets the key SQLite assigned.
      long _result = insertionAdapter.insertAndReturnId(appUsage);
      // If the insert throws, this is skipped and endTransaction rolls the change back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(AppUsage... appUsages) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // One transaction covers all items, so an exception on any item discards the whole batch.
      insertionAdapter.insert(appUsages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(List<? extends AppUsage> appUsages) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Rows go through INSERT OR REPLACE. Items with id 0 become new rows, and items with an
      // existing id replace that row.
      insertionAdapter.insert(appUsages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(AppUsage appUsage) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Deletes the row whose id equals the item's id, and no match is not an error.
      deletionAdapter.handle(appUsage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(List<? extends AppUsage> appUsages) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Each item in the list is deleted by id inside one transaction, and no rows are inserted.
      deletionAdapter.handleMultiple(appUsages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(AppUsage appUsage) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // OR ABORT makes a constraint violation throw, which skips the success mark so
      // endTransaction rolls back.
      updateAdapter.handle(appUsage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Single<List<AppUsage>> getAppUsages() {
    final String _sql = "SELECT * FROM AppUsage";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<AppUsage>>() {
      @Override
      public List<AppUsage> call() throws Exception {
        // The read runs inside a transaction. The cursor is closed in the inner finally before
        // endTransaction runs in the outer one, and success is marked only after every row is
        // read.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            // Column indexes are resolved by name once, and getColumnIndexOrThrow throws if the
            // schema lacks a column.
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfLastTimeUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeUsed");
            final int _cursorIndexOfTimeInForeground = CursorUtil.getColumnIndexOrThrow(_cursor, "timeInForeground");
            final int _cursorIndexOfFirstTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "firstTimeStamp");
            final int _cursorIndexOfLastTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeStamp");
            final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
            final int _cursorIndexOfCntId = CursorUtil.getColumnIndexOrThrow(_cursor, "cntId");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // No rows give an empty list rather than an error.
            final List<AppUsage> _result = new ArrayList<AppUsage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final AppUsage _item;
              final String _tmpPackageName;
              if (_cursor.isNull(_cursorIndexOfPackageName)) {
                _tmpPackageName = null;
              } else {
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
              }
              final long _tmpLastTimeUsed;
              _tmpLastTimeUsed = _cursor.getLong(_cursorIndexOfLastTimeUsed);
              final long _tmpTimeInForeground;
              _tmpTimeInForeground = _cursor.getLong(_cursorIndexOfTimeInForeground);
              final long _tmpFirstTimeStamp;
              _tmpFirstTimeStamp = _cursor.getLong(_cursorIndexOfFirstTimeStamp);
              final long _tmpLastTimeStamp;
              _tmpLastTimeStamp = _cursor.getLong(_cursorIndexOfLastTimeStamp);
              final int _tmpInterval;
              // Read with getInt because the model takes an int for this field.
              _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
              final long _tmpStartDate;
              _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
              final long _tmpEndDate;
              _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
              final long _tmpCntId;
              _tmpCntId = _cursor.getLong(_cursorIndexOfCntId);
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              // The constructor arguments follow the same column order as the INSERT statement.
              _item = new AppUsage(_tmpPackageName,_tmpLastTimeUsed,_tmpTimeInForeground,_tmpFirstTimeStamp,_tmpLastTimeStamp,_tmpInterval,_tmpStartDate,_tmpEndDate,_tmpCntId,_tmpId);
              _result.add(_item);
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> countAppUsages() {
    // For COUNT(*), SQLite returns one row even for an empty table, so an empty table yields 0.
    final String _sql = "SELECT COUNT(*) FROM AppUsage";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            final Integer _result;
            // moveToFirst returns false if there is no row, and that case is handled the same way
            // as a NULL value below.
            if (_cursor.moveToFirst()) {
              final Integer _tmp;
              if (_cursor.isNull(0)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getInt(0);
              }
              _result = _tmp;
            } else {
              _result = null;
            }
            // A missing or NULL count becomes EmptyResultSetException, which the Single reports as
            // an error instead of emitting null.
            if (_result == null) {
              throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
            }
            // Reached only after a count is read. An exception above skips it, and endTransaction
            // still runs in the outer finally.
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
