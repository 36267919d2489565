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

import com.evdaro.w.installer.model.api.Application_;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderDao_Impl extends FolderDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Application_> __insertionAdapterOfApplication_;

  private final EntityDeletionOrUpdateAdapter<Application_> __deletionAdapterOfApplication_;

  private final EntityDeletionOrUpdateAdapter<Application_> __updateAdapterOfApplication_;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllApplications;

  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplication_ = new EntityInsertionAdapter<Application_>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Application` (`screenpriority`,`cellX`,`cellY`,`applicationpackage`,`applicationclass`,`title`,`folderTitle`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Application_ value) {
        bindApplication(stmt, value);
      }
    };
    this.__deletionAdapterOfApplication_ = new EntityDeletionOrUpdateAdapter<Application_>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Application` WHERE `applicationpackage` = ? AND `applicationclass` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Application_ value) {
        stmt.bindString(1, value.getApplicationpackage());
        stmt.bindString(2, value.getApplicationclass());
      }
    };
    this.__updateAdapterOfApplication_ = new EntityDeletionOrUpdateAdapter<Application_>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Application` SET `screenpriority` = ?,`cellX` = ?,`cellY` = ?,`applicationpackage` = ?,`applicationclass` = ?,`title` = ?,`folderTitle` = ? WHERE `applicationpackage` = ? AND `applicationclass` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Application_ value) {
        bindApplication(stmt, value);
        stmt.bindString(8, value.getApplicationpackage());
        stmt.bindString(9, value.getApplicationclass());
      }
    };
    this.__preparedStmtOfDeleteAllApplications = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM application";
      }
    };
  }

  private static void bindApplication(SupportSQLiteStatement stmt, Application_ value) {
    stmt.bindString(1, value.getScreenpriority());
    stmt.bindString(2, value.getCellX());
    stmt.bindString(3, value.getCellY());
    stmt.bindString(4, value.getApplicationpackage());
    stmt.bindString(5, value.getApplicationclass());
    if (value.getTitle() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getTitle());
    }
    if (value.getFolderTitle() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getFolderTitle());
    }
  }

  @Override
  public void insert(final Application_... applications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfApplication_.insert(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndGetRowId(final Application_ application) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfApplication_.insertAndReturnId(application);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends Application_> applications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfApplication_.insert(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Application_ application) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfApplication_.handle(application);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends Application_> applications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfApplication_.handleMultiple(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Application_ application) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfApplication_.handle(application);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllApplications() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllApplications.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllApplications.release(_stmt);
    }
  }

  @Override
  public List<Application_> getApplications() {
    return queryApplications(RoomSQLiteQuery.acquire("SELECT * FROM application", 0));
  }

  @Override
  public List<Application_> getApplicationsByFolder(final String folderTitle) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM application WHERE folderTitle = ?", 1);
    _statement.bindString(1, folderTitle);
    return queryApplications(_statement);
  }

  @Override
  public List<String> getApplicationPackages() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT applicationPackage FROM application", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<String>> observeApplicationPackages() {
    return RxRoom.createSingle(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        return getApplicationPackages();
      }
    });
  }

  private List<Application_> queryApplications(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfScreenpriority = CursorUtil.getColumnIndexOrThrow(_cursor, "screenpriority");
      final int _cursorIndexOfCellX = CursorUtil.getColumnIndexOrThrow(_cursor, "cellX");
      final int _cursorIndexOfCellY = CursorUtil.getColumnIndexOrThrow(_cursor, "cellY");
      final int _cursorIndexOfApplicationpackage = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationpackage");
      final int _cursorIndexOfApplicationclass = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationclass");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFolderTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "folderTitle");
      final List<Application_> _result = new ArrayList<Application_>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Application_ _item = new Application_(_cursor.getString(_cursorIndexOfScreenpriority),
            _cursor.getString(_cursorIndexOfCellX), _cursor.getString(_cursorIndexOfCellY),
            _cursor.getString(_cursorIndexOfApplicationpackage), _cursor.getString(_cursorIndexOfApplicationclass),
            _cursor.getString(_cursorIndexOfTitle));
        _item.setFolderTitle(_cursor.getString(_cursorIndexOfFolderTitle));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
