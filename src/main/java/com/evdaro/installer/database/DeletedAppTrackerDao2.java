/*
 * Stores DeletedAppTracker records with contentId, packageName, timeStamp and isReportSend in
 * Room, keyed by packageName for deletes and updates. The constructor builds reusable
 * insert-or-replace, delete and update adapters. The write methods wrap each adapter call in a
 * transaction that rolls back if it throws. Lookups by package name, counts and a filtered list of
 * unreported entries are offered either at once or as RxJava Singles. The SQL for a Single is
 * bound up front and runs on subscription. isReportSend is written as 1 or 0 and read back as true
 * for any nonzero value.
 */
package com.evdaro.installer.database;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.db.DeletedAppTracker;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeletedAppTrackerDao2 extends DeletedAppTrackerDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<DeletedAppTracker> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<DeletedAppTracker> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<DeletedAppTracker> updateAdapter;

  private final SharedSQLiteStatement deleteByPackageNameStatement;

  public DeletedAppTrackerDao2(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<DeletedAppTracker>(database) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row that conflicts on a unique or primary key instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `DeletedAppTracker` (`contentId`,`packageName`,`timeStamp`,`isReportSend`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeletedAppTracker value) {
        stmt.bindLong(1, value.getContentId());
        // packageName may be null and is then bound as SQL NULL.
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        stmt.bindLong(3, value.getTimeStamp());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. getDeletedApps
        // filters on that stored 0.
        _tmp = value.isReportSend() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<DeletedAppTracker>(database) {
      @Override
      public String createQuery() {
        // Rows are matched by packageName only. For a null name the bound NULL makes the equality
        // never true in SQL, so nothing is deleted.
        return "DELETE FROM `DeletedAppTracker` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeletedAppTracker value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<DeletedAppTracker>(database) {
      @Override
      public String createQuery() {
        // The fifth parameter repeats packageName as the WHERE key, so the row updated is the one
        // holding the object's current packageName.
        return "UPDATE OR ABORT `DeletedAppTracker` SET `contentId` = ?,`packageName` = ?,`timeStamp` = ?,`isReportSend` = ? WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeletedAppTracker value) {
        stmt.bindLong(1, value.getContentId());
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        stmt.bindLong(3, value.getTimeStamp());
        final int _tmp;
        _tmp = value.isReportSend() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // A null packageName in the WHERE clause matches no row, because NULL = NULL is not true
        // in SQL.
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
      }
    };
    this.deleteByPackageNameStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DeletedAppTracker WHERE packageName = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertAndGetRowId(final DeletedAppTracker obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id that SQLite assigns to the inserted or replacing row.
      final long _result = insertionAdapter.insertAndReturnId(obj);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(final DeletedAppTracker... obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All objects in the array are written in one transaction, so any failure rolls back every
      // insert in the call.
      insertionAdapter.insert(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends DeletedAppTracker> obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(final DeletedAppTracker obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle deletes the rows holding this object's packageName. A name with no stored row
      // deletes nothing without error.
      deleteAdapter.handle(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends DeletedAppTracker> obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deleteAdapter.handleMultiple(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final DeletedAppTracker obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // When no row holds the object's packageName, the update affects zero rows and raises no
      // error.
      updateAdapter.handle(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int countDeletedApp(final String packageName) {
    database.assertNotSuspendingTransaction();
    // The pooled query is released in finally even if execution throws.
    final String _sql = "SELECT COUNT(*) FROM DeletedAppTracker WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null packageName is bound as NULL, which equality never matches, so the count comes out as
    // 0.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // The count is read from column 0. For example, two stored rows with the same name give 2.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<DeletedAppTracker> getDeletedApp(final String packageName) {
    final String _sql = "SELECT * FROM DeletedAppTracker WHERE packageName = ?";
    // The statement is acquired and bound when the Single is created and runs only on
    // subscription. Each subscription reuses the same bound arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    return RxRoom.createSingle(new Callable<DeletedAppTracker>() {
      @Override
      public DeletedAppTracker call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfIsReportSend = CursorUtil.getColumnIndexOrThrow(_cursor, "isReportSend");
          final DeletedAppTracker _result;
          // Only the first matching row is mapped. No match makes the Single fail with
          // EmptyResultSetException instead of emitting a value.
          if(_cursor.moveToFirst()) {
            final long _tmpContentId;
            // contentId and timeStamp are read as long. isReportSend is rebuilt as true for any
            // nonzero integer, so the stored 1 becomes true.
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            final boolean _tmpIsReportSend;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsReportSend);
            _tmpIsReportSend = _tmp != 0;
            _result = new DeletedAppTracker(_tmpContentId,_tmpPackageName,_tmpTimeStamp,_tmpIsReportSend);
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement stays bound for repeat subscriptions, so it is released only when the
        // garbage collector finalizes this callable.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> getDeletedAppCount() {
    final String _sql = "SELECT COUNT(*) FROM DeletedAppTracker";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Each subscription opens and ends its own transaction around the count query. Success is
        // marked only after a non-null count has been read.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            final Integer _result;
            if(_cursor.moveToFirst()) {
              final Integer _tmp;
              // A NULL in the count column becomes null and, like an empty cursor, ends in
              // EmptyResultSetException instead of a value.
              if (_cursor.isNull(0)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getInt(0);
              }
              _result = _tmp;
            } else {
              _result = null;
            }
            if (_result == null) {
              throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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
        // The pooled statement is released only when this callable is finalized, so repeated
        // subscriptions can reuse it.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<DeletedAppTracker>> getDeletedApps(final List<String> packageNameList) {
    // The SQL is built per call because the IN list's length depends on the input. For three names
    // the clause reads IN (?,?,?) and the names are bound at indexes 1 to 3 in list order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    // Only entries stored with isReportSend = 0 are selected, newest timeStamp first, and at most
    // ten rows come back.
    _stringBuilder.append(" FROM DeletedAppTracker WHERE isReportSend = 0 AND packageName IN (");
    // Calling size() here means a null list throws NullPointerException before any query is built.
    final int _inputSize = packageNameList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY timeStamp DESC LIMIT 10");
    final String _sql = _stringBuilder.toString();
    // The argument count passed to acquire equals the number of placeholders, so each list element
    // gets exactly one slot.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (String _item : packageNameList) {
      // A null element is bound as SQL NULL. IN never matches NULL, so such an element adds no
      // rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    return RxRoom.createSingle(new Callable<List<DeletedAppTracker>>() {
      @Override
      public List<DeletedAppTracker> call() throws Exception {
        // Unlike the single-row lookups, no match yields an empty list rather than an error.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfIsReportSend = CursorUtil.getColumnIndexOrThrow(_cursor, "isReportSend");
          final List<DeletedAppTracker> _result = new ArrayList<DeletedAppTracker>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DeletedAppTracker _item_1;
            final long _tmpContentId;
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            final boolean _tmpIsReportSend;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsReportSend);
            _tmpIsReportSend = _tmp != 0;
            _item_1 = new DeletedAppTracker(_tmpContentId,_tmpPackageName,_tmpTimeStamp,_tmpIsReportSend);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releasing here, not in call(), keeps the bound arguments usable for later subscriptions.
        _statement.release();
      }
    });
  }
}
