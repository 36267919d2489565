/*
 * Stores and reads TransitionHistory rows in a Room database, with every write following the same
 * pattern: open a transaction, run one adapter or the shared statement, mark success, and end the
 * transaction in finally so a failure rolls back. delete and update match rows by the pair
 * contentID and packageName, while recordTransition matches by contentID or by a LIKE pattern on
 * packageName. The boolean isSuccessful is stored as 1 or 0. getTransitionHistory returns an
 * RxJava Single that reads at most 48 rows inside a transaction on each subscription.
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

import com.evdaro.w.installer.model.db.TransitionHistory;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TransitionHistoryDao2 extends TransitionHistoryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<TransitionHistory> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<TransitionHistory> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<TransitionHistory> updateAdapter;

  /**
   * Reusable UPDATE of isSuccessful; recordTransition acquires and releases it around each call.
   */
  private final SharedSQLiteStatement setSuccessfulStatement;

  public TransitionHistoryDao2(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<TransitionHistory>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TransitionHistory` (`contentID`,`appName`,`packageName`,`appIconUrl`,`operation`,`isSuccessful`) VALUES (?,?,?,?,?,?)";
      }

      // Positions follow the column list in createQuery; contentID and operation are always bound,
      // and strings become NULL when absent.
      @Override
      public void bind(SupportSQLiteStatement stmt, TransitionHistory value) {
        stmt.bindLong(1, value.getContentID());
        if (value.getAppName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppName());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getAppIconUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppIconUrl());
        }
        stmt.bindLong(5, value.getOperation());
        // SQLite has no boolean type, so true is stored as 1 and false as 0; reads treat any
        // non-zero value as true.
        final int _tmp = value.isSuccessful() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<TransitionHistory>(database) {
      @Override
      public String createQuery() {
        // A row is deleted only when both contentID and packageName match; with a null packageName
        // the comparison = NULL is never true, so nothing is deleted.
        return "DELETE FROM `TransitionHistory` WHERE `contentID` = ? AND `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TransitionHistory value) {
        stmt.bindLong(1, value.getContentID());
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<TransitionHistory>(database) {
      @Override
      public String createQuery() {
        // contentID and packageName appear both in SET and in WHERE, so the row found by the
        // object's current key keeps that key; as with delete, a null packageName matches no row.
        return "UPDATE OR ABORT `TransitionHistory` SET `contentID` = ?,`appName` = ?,`packageName` = ?,`appIconUrl` = ?,`operation` = ?,`isSuccessful` = ? WHERE `contentID` = ? AND `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TransitionHistory value) {
        stmt.bindLong(1, value.getContentID());
        if (value.getAppName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppName());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getAppIconUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppIconUrl());
        }
        stmt.bindLong(5, value.getOperation());
        final int _tmp = value.isSuccessful() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        stmt.bindLong(7, value.getContentID());
        if (value.getPackageName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPackageName());
        }
      }
    };
    this.setSuccessfulStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // OR widens the match: a row changes when its contentID equals the argument or its
        // packageName matches the pattern. SQLite LIKE ignores ASCII case and treats _ and % as
        // wildcards, so an underscore in a package name matches any single character there.
        final String _query = "UPDATE TransitionHistory SET isSuccessful = ? where contentID =? OR packageName like ?";
        return _query;
      }
    };
  }

  @Override
  public long insertAndGetRowId(TransitionHistory entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      long _result = insertAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(TransitionHistory... entities) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All entities share one transaction; a key clash replaces the existing row.
      insertAdapter.insert(entities);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(List<? extends TransitionHistory> entities) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Goes through the insert adapter, so missing rows are added and rows with a conflicting key
      // are replaced rather than updated in place.
      insertAdapter.insert(entities);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(TransitionHistory model) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deleteAdapter.handle(model);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(List<? extends TransitionHistory> entities) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Only deletes, one row per element matched on contentID and packageName; nothing is
      // inserted.
      deleteAdapter.handleMultiple(entities);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(TransitionHistory history) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The count of changed rows is discarded, so an update that matches nothing is silent.
      updateAdapter.handle(history);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int recordTransition(boolean isSuccessful, long contentID, String packageName) {
    database.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally after the transaction ends, so the statement
    // is returned even when the update throws.
    final SupportSQLiteStatement _stmt = setSuccessfulStatement.acquire();
    int _argIndex = 1;
    final int _tmp = isSuccessful ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, contentID);
    _argIndex = 3;
    // A null packageName binds NULL; LIKE NULL yields NULL, so then only the contentID test can
    // select rows.
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      setSuccessfulStatement.release(_stmt);
    }
  }

  @Override
  public Single<List<TransitionHistory>> getTransitionHistory() {
    // There is no ORDER BY, so which 48 rows come back, and in what order, is left to SQLite.
    final String _sql = "SELECT * FROM TransitionHistory LIMIT 48";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<TransitionHistory>>() {
      @Override
      protected void finalize() {
        // The statement lives as long as the callable, so repeated subscriptions reuse it.
        _statement.release();
      }

      @Override
      public List<TransitionHistory> call() throws Exception {
        // Unlike the Activation read, this query runs inside a transaction that is committed only
        // after every row is read; an exception ends it without success.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            final int _cursorIndexOfContentID = CursorUtil.getColumnIndexOrThrow(_cursor, "contentID");
            final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
            final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
            final int _cursorIndexOfIsSuccessful = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuccessful");
            // Sized from the row count, which is at most 48 here.
            final List<TransitionHistory> _result = new ArrayList<TransitionHistory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final TransitionHistory _item;
              final long _tmpContentID;
              _tmpContentID = _cursor.getLong(_cursorIndexOfContentID);
              final String _tmpAppName;
              _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
              final String _tmpPackageName;
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
              final String _tmpAppIconUrl;
              _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
              final int _tmpOperation;
              _tmpOperation = _cursor.getInt(_cursorIndexOfOperation);
              final boolean _tmpIsSuccessful;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsSuccessful);
              _tmpIsSuccessful = _tmp != 0;
              // Argument order must match the TransitionHistory constructor.
              _item = new TransitionHistory(_tmpContentID,_tmpAppName,_tmpPackageName,_tmpAppIconUrl,_tmpOperation,_tmpIsSuccessful);
              _result.add(_item);
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed before the transaction ends, even when reading a row throws.
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }
    });
  }
}
