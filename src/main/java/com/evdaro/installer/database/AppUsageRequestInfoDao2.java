/*
 * Stores AppUsageRequestInfo rows in a Room-managed SQLite table through statement adapters that
 * the constructor builds once and every write method reuses. Each write asserts it is not inside a
 * suspending transaction, opens a transaction, marks it successful only after the statement has
 * run, and ends it in a finally block, so an exception rolls the write back. Booleans are stored
 * as 0/1 integers and the interval enum passes through one IntervalTypeConverter in both
 * directions, so the column order bound on write must agree with the column names read back. The
 * two read methods map rows identically and differ only in whether disabled rows are kept.
 */
package com.evdaro.installer.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.api.AppUsageRequestInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppUsageRequestInfoDao2 extends AppUsageRequestInfoDao {
  // Every adapter, shared statement and transaction in this class runs against this one database.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so a row that conflicts with an existing one replaces it instead of
  // failing; insert, insertAndGetRowId and updateAll all go through this adapter.
  private final EntityInsertionAdapter<AppUsageRequestInfo> __insertionAdapterOfAppUsageRequestInfo;

  // The same converter instance binds IntervalType as an int and turns the int back into
  // IntervalType, so toInt and fromInt must stay inverses or rows will read back with a different
  // interval.
  private final AppUsageRequestInfo.IntervalTypeConverter __intervalTypeConverter = new AppUsageRequestInfo.IntervalTypeConverter();

  // Matches on id alone; every other field of the object passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<AppUsageRequestInfo> __deletionAdapterOfAppUsageRequestInfo;

  // UPDATE OR ABORT makes a constraint conflict throw, which also rolls back the transaction that
  // update opened.
  private final EntityDeletionOrUpdateAdapter<AppUsageRequestInfo> __updateAdapterOfAppUsageRequestInfo;

  // Compiled once and handed out through acquire/release instead of being rebuilt on each
  // clearRequestInfos call.
  private final SharedSQLiteStatement __preparedStmtOfClearRequestInfos;

  public AppUsageRequestInfoDao2(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppUsageRequestInfo = new EntityInsertionAdapter<AppUsageRequestInfo>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the 1-based positions used in bind below, so a column added
        // or moved must be changed in both places together.
        return "INSERT OR REPLACE INTO `AppUsageRequestInfo` (`isRecurringExp`,`id`,`recurringEnable`,`packageName`,`interval`,`version`,`startDate`,`lastTimeStamp`,`enableCollect`,`isEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppUsageRequestInfo value) {
        // Booleans become 1 or 0; for example isRecurringExp true binds 1 at position 1.
        stmt.bindLong(1, value.isRecurringExp() ? 1L : 0L);
        stmt.bindLong(2, value.getId());
        final int _tmp = value.getRecurringEnable() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // A null package name is bound as SQL NULL because bindString takes no null.
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        // The enum is bound as its converted int code, not as its name.
        final int _tmp_1 = __intervalTypeConverter.toInt(value.getInterval());
        stmt.bindLong(5, _tmp_1);
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getStartDate());
        stmt.bindLong(8, value.getLastTimeStamp());
        final int _tmp_2 = value.getEnableCollect() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    this.__deletionAdapterOfAppUsageRequestInfo = new EntityDeletionOrUpdateAdapter<AppUsageRequestInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppUsageRequestInfo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppUsageRequestInfo value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAppUsageRequestInfo = new EntityDeletionOrUpdateAdapter<AppUsageRequestInfo>(__db) {
      @Override
      public String createQuery() {
        // Eleven placeholders: the ten SET values, then id again at position 11 for the WHERE
        // clause.
        return "UPDATE OR ABORT `AppUsageRequestInfo` SET `isRecurringExp` = ?,`id` = ?,`recurringEnable` = ?,`packageName` = ?,`interval` = ?,`version` = ?,`startDate` = ?,`lastTimeStamp` = ?,`enableCollect` = ?,`isEnabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppUsageRequestInfo value) {
        stmt.bindLong(1, value.isRecurringExp() ? 1L : 0L);
        stmt.bindLong(2, value.getId());
        final int _tmp = value.getRecurringEnable() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        final int _tmp_1 = __intervalTypeConverter.toInt(value.getInterval());
        stmt.bindLong(5, _tmp_1);
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getStartDate());
        stmt.bindLong(8, value.getLastTimeStamp());
        final int _tmp_2 = value.getEnableCollect() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // The WHERE id comes from the object itself, so the row updated is whichever one carries
        // the object's current id.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfClearRequestInfos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppUsageRequestInfo";
        return _query;
      }
    };
  }

  // Returns the rowid that insertAndReturnId reports for the new row; with OR REPLACE, a
  // conflicting row is removed first and the new row is inserted.
  @Override
  public long insertAndGetRowId(final AppUsageRequestInfo rule) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert returns normally; endTransaction in
    // finally then commits, or rolls back after an exception.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfAppUsageRequestInfo.insertAndReturnId(rule);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // All entries are written in one transaction, so a failure on any of them undoes the ones before
  // it; an empty call commits without writing.
  @Override
  public void insert(final AppUsageRequestInfo... requestInfos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppUsageRequestInfo.insert(requestInfos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Goes through the insertion adapter, so each entry is inserted, or replaces a conflicting row,
  // rather than only changing rows that already exist.
  @Override
  public void updateAll(final List<? extends AppUsageRequestInfo> rules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppUsageRequestInfo.insert(rules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose id equals rule's id; if no row matches, nothing is removed and no error
  // is raised.
  @Override
  public void delete(final AppUsageRequestInfo rule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppUsageRequestInfo.handle(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the delete-by-id statement for each entry in one transaction: rows with matching ids are
  // removed and nothing is inserted.
  @Override
  public void upsert(final List<? extends AppUsageRequestInfo> rules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppUsageRequestInfo.handleMultiple(rules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of the row whose id matches; with no match the table is unchanged.
  @Override
  public void update(final AppUsageRequestInfo rule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppUsageRequestInfo.handle(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearRequestInfos() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearRequestInfos.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearRequestInfos.release(_stmt);
    }
  }

  // Returns only rows whose isEnabled is nonzero; SQLite treats a bare column in WHERE as a truth
  // test, so rows holding 0 or NULL are skipped.
  @Override
  public List<AppUsageRequestInfo> getRequestInfos() {
    final String _sql = "SELECT * FROM AppUsageRequestInfo WHERE isEnabled";
    // The query has no placeholders, so zero arguments are acquired.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, by name, before the loop; getColumnIndexOrThrow throws
      // if any of the ten columns is missing from the result.
      final int _cursorIndexOfIsRecurringExp = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecurringExp");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecurringEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "recurringEnable");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfLastTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeStamp");
      final int _cursorIndexOfEnableCollect = CursorUtil.getColumnIndexOrThrow(_cursor, "enableCollect");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
      // Sized from the cursor's row count; an empty result returns an empty list, not null.
      final List<AppUsageRequestInfo> _result = new ArrayList<AppUsageRequestInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpRecurringEnable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecurringEnable);
        // Any nonzero stored value reads as true, so 2 gives true and 0 gives false.
        _tmpRecurringEnable = _tmp != 0;
        final String _tmpPackageName;
        // A NULL packageName column comes back as a null String.
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final AppUsageRequestInfo.IntervalType _tmpInterval;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfInterval);
        _tmpInterval = __intervalTypeConverter.fromInt(_tmp_1);
        final long _tmpVersion;
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        final long _tmpStartDate;
        _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        final long _tmpLastTimeStamp;
        _tmpLastTimeStamp = _cursor.getLong(_cursorIndexOfLastTimeStamp);
        final boolean _tmpEnableCollect;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfEnableCollect);
        _tmpEnableCollect = _tmp_2 != 0;
        final boolean _tmpIsEnabled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp_3 != 0;
        final AppUsageRequestInfo _item;
        // The constructor takes nine of the ten columns; isRecurringExp is not among them and is
        // applied through the setter just below.
        _item = new AppUsageRequestInfo(_tmpId,_tmpRecurringEnable,_tmpPackageName,_tmpInterval,_tmpVersion,_tmpStartDate,_tmpLastTimeStamp,_tmpEnableCollect,_tmpIsEnabled);
        final boolean _tmpIsRecurringExp;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRecurringExp);
        _tmpIsRecurringExp = _tmp_4 != 0;
        _item.setRecurringExp(_tmpIsRecurringExp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }

  // Same row mapping as getRequestInfos, but with no WHERE clause, so rows with isEnabled 0 are
  // returned too.
  @Override
  public List<AppUsageRequestInfo> getPendingRequestInfos() {
    final String _sql = "SELECT * FROM AppUsageRequestInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIsRecurringExp = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecurringExp");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecurringEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "recurringEnable");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfLastTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeStamp");
      final int _cursorIndexOfEnableCollect = CursorUtil.getColumnIndexOrThrow(_cursor, "enableCollect");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
      final List<AppUsageRequestInfo> _result = new ArrayList<AppUsageRequestInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpRecurringEnable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecurringEnable);
        _tmpRecurringEnable = _tmp != 0;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final AppUsageRequestInfo.IntervalType _tmpInterval;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfInterval);
        _tmpInterval = __intervalTypeConverter.fromInt(_tmp_1);
        final long _tmpVersion;
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        final long _tmpStartDate;
        _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        final long _tmpLastTimeStamp;
        _tmpLastTimeStamp = _cursor.getLong(_cursorIndexOfLastTimeStamp);
        final boolean _tmpEnableCollect;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfEnableCollect);
        _tmpEnableCollect = _tmp_2 != 0;
        final boolean _tmpIsEnabled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp_3 != 0;
        final AppUsageRequestInfo _item;
        _item = new AppUsageRequestInfo(_tmpId,_tmpRecurringEnable,_tmpPackageName,_tmpInterval,_tmpVersion,_tmpStartDate,_tmpLastTimeStamp,_tmpEnableCollect,_tmpIsEnabled);
        final boolean _tmpIsRecurringExp;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsRecurringExp);
        _tmpIsRecurringExp = _tmp_4 != 0;
        _item.setRecurringExp(_tmpIsRecurringExp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
