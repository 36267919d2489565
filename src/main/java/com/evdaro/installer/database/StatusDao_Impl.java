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

import com.evdaro.w.installer.model.db.Status;
import com.evdaro.w.installer.model.db.getContentStatus;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StatusDao_Impl extends StatusDao {
  private final RoomDatabase __db;

  private final Status.StatusTypeConverter __statusTypeConverter = new Status.StatusTypeConverter();

  private final EntityInsertionAdapter<Status> __insertionAdapterOfStatus;

  private final EntityDeletionOrUpdateAdapter<Status> __deletionAdapterOfStatus;

  private final EntityDeletionOrUpdateAdapter<Status> __updateAdapterOfStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatus = new EntityInsertionAdapter<Status>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Status` (`externalId`,`tag`,`version`,`type`,`packageName`,`packageClass`,`isCompleted`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Status value) {
        bindStatus(stmt, value);
      }
    };
    this.__deletionAdapterOfStatus = new EntityDeletionOrUpdateAdapter<Status>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Status` WHERE `externalId` = ? AND `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Status value) {
        stmt.bindLong(1, value.getExternalId());
        stmt.bindString(2, __statusTypeConverter.toString(value.getType()));
      }
    };
    this.__updateAdapterOfStatus = new EntityDeletionOrUpdateAdapter<Status>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Status` SET `externalId` = ?,`tag` = ?,`version` = ?,`type` = ?,`packageName` = ?,`packageClass` = ?,`isCompleted` = ? WHERE `externalId` = ? AND `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Status value) {
        bindStatus(stmt, value);
        stmt.bindLong(8, value.getExternalId());
        stmt.bindString(9, __statusTypeConverter.toString(value.getType()));
      }
    };
    this.__preparedStmtOfDeleteStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Status WHERE externalId = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Status";
      }
    };
  }

  private void bindStatus(SupportSQLiteStatement stmt, Status value) {
    stmt.bindLong(1, value.getExternalId());
    stmt.bindString(2, value.getTag());
    stmt.bindLong(3, value.getVersion());
    stmt.bindString(4, __statusTypeConverter.toString(value.getType()));
    if (value.getPackageName() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getPackageName());
    }
    if (value.getPackageClass() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getPackageClass());
    }
    stmt.bindLong(7, value.isCompleted() ? 1 : 0);
  }

  @Override
  public void insert(final Status... statuses) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatus.insert(statuses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndGetRowId(final Status status) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfStatus.insertAndReturnId(status);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends Status> statuses) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatus.insert(statuses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Status status) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStatus.handle(status);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends Status> statuses) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStatus.handleMultiple(statuses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Status status) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfStatus.handle(status);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStatus(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStatus.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStatus.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<getContentStatus> getContentStatuses() {
    final String _sql = "SELECT Content.id AS id, Status.isCompleted AS isCompleted FROM Content LEFT JOIN Status ON Content.id = Status.externalId WHERE Content.type <> 'action'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<getContentStatus> _result = new ArrayList<getContentStatus>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new getContentStatus(_cursor.getLong(0), _cursor.getInt(1) != 0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Status getStatus(final Long id, final String type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Status WHERE externalId = ? AND type = ?", 2);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, id);
    }
    _statement.bindString(2, type);
    final List<Status> _result = queryStatuses(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<Status> getStatusList(final String type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Status WHERE type = ?", 1);
    _statement.bindString(1, type);
    return queryStatuses(_statement);
  }

  @Override
  public Status getStatusById(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Status WHERE externalId = ?", 1);
    _statement.bindLong(1, id);
    final List<Status> _result = queryStatuses(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public boolean getContentInstallCheck(final String status, final String type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM Status WHERE tag = ? AND type = ?)", 2);
    _statement.bindString(1, status);
    _statement.bindString(2, type);
    return queryLong(_statement) != 0;
  }

  @Override
  public boolean hasStatus(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM Status WHERE externalId = ?)", 1);
    _statement.bindLong(1, id);
    return queryLong(_statement) != 0;
  }

  @Override
  public boolean hasStatus(final String packageName) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM Status WHERE packageName = ?)", 1);
    _statement.bindString(1, packageName);
    return queryLong(_statement) != 0;
  }

  @Override
  public int getStatusCount() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(externalId) FROM Status", 0);
    return (int) queryLong(_statement);
  }

  /**
   * Statuses of this content id at this version.
   */
  @Override
  public Single<Integer> countStatuses(final long id, final long version) {
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(externalId) FROM Status WHERE type = 'CONTENT' AND externalId = ? AND version = ?", 2);
        _statement.bindLong(1, id);
        _statement.bindLong(2, version);
        return (int) queryLong(_statement);
      }
    });
  }

  private long queryLong(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getLong(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<Status> queryStatuses(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfPackageClass = CursorUtil.getColumnIndexOrThrow(_cursor, "packageClass");
      final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
      final List<Status> _result = new ArrayList<Status>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new Status(_cursor.getLong(_cursorIndexOfExternalId), _cursor.getString(_cursorIndexOfTag),
            _cursor.getLong(_cursorIndexOfVersion), __statusTypeConverter.fromString(_cursor.getString(_cursorIndexOfType)),
            _cursor.getString(_cursorIndexOfPackageName), _cursor.getString(_cursorIndexOfPackageClass),
            _cursor.getInt(_cursorIndexOfIsCompleted) != 0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
