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

import com.evdaro.w.installer.model.db.Layout;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LayoutImporter_Impl extends LayoutImporter {
  private final RoomDatabase __db;

  private final Layout.ItemTypeConverter __itemTypeConverter = new Layout.ItemTypeConverter();

  private final EntityInsertionAdapter<Layout> __insertionAdapterOfLayout;

  private final EntityDeletionOrUpdateAdapter<Layout> __deletionAdapterOfLayout;

  private final EntityDeletionOrUpdateAdapter<Layout> __updateAdapterOfLayout;

  private final SharedSQLiteStatement __preparedStmtOfClearLayouts;

  public LayoutImporter_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLayout = new EntityInsertionAdapter<Layout>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Layout` (`title`,`itemType`,`intent`,`container`,`screenPriority`,`cellX`,`cellY`,`spanX`,`spanY`,`iconPath`,`_package`,`_class`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Layout value) {
        bindLayout(stmt, value);
      }
    };
    this.__deletionAdapterOfLayout = new EntityDeletionOrUpdateAdapter<Layout>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Layout` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Layout value) {
        stmt.bindLong(1, value.get_id());
      }
    };
    this.__updateAdapterOfLayout = new EntityDeletionOrUpdateAdapter<Layout>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Layout` SET `title` = ?,`itemType` = ?,`intent` = ?,`container` = ?,`screenPriority` = ?,`cellX` = ?,`cellY` = ?,`spanX` = ?,`spanY` = ?,`iconPath` = ?,`_package` = ?,`_class` = ?,`_id` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Layout value) {
        bindLayout(stmt, value);
        stmt.bindLong(14, value.get_id());
      }
    };
    this.__preparedStmtOfClearLayouts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Layout";
      }
    };
  }

  private void bindLayout(SupportSQLiteStatement stmt, Layout value) {
    bindString(stmt, 1, value.getTitle());
    stmt.bindLong(2, __itemTypeConverter.toInt(value.getItemType()));
    bindString(stmt, 3, value.getIntent());
    bindLong(stmt, 4, value.getContainer());
    stmt.bindLong(5, value.getScreenPriority());
    stmt.bindLong(6, value.getCellX());
    stmt.bindLong(7, value.getCellY());
    bindLong(stmt, 8, value.getSpanX());
    bindLong(stmt, 9, value.getSpanY());
    bindString(stmt, 10, value.getIconPath());
    bindString(stmt, 11, value.get_package());
    bindString(stmt, 12, value.get_class());
    stmt.bindLong(13, value.get_id());
  }

  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void bindLong(SupportSQLiteStatement stmt, int index, Number value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value.longValue());
    }
  }

  @Override
  public void insert(final Layout... layouts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLayout.insert(layouts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndGetRowId(final Layout layout) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfLayout.insertAndReturnId(layout);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends Layout> layouts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // the rows are the layout imported last: they have no key by which a new import's items replace the old
      clearLayouts();
      __insertionAdapterOfLayout.insert(layouts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Layout layout) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLayout.handle(layout);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends Layout> layouts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLayout.handleMultiple(layouts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Layout layout) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLayout.handle(layout);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearLayouts() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearLayouts.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearLayouts.release(_stmt);
    }
  }

  @Override
  public Single<List<Layout>> getLayouts() {
    return RxRoom.createSingle(new Callable<List<Layout>>() {
      @Override
      public List<Layout> call() throws Exception {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Layout", 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfContainer = CursorUtil.getColumnIndexOrThrow(_cursor, "container");
          final int _cursorIndexOfScreenPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "screenPriority");
          final int _cursorIndexOfCellX = CursorUtil.getColumnIndexOrThrow(_cursor, "cellX");
          final int _cursorIndexOfCellY = CursorUtil.getColumnIndexOrThrow(_cursor, "cellY");
          final int _cursorIndexOfSpanX = CursorUtil.getColumnIndexOrThrow(_cursor, "spanX");
          final int _cursorIndexOfSpanY = CursorUtil.getColumnIndexOrThrow(_cursor, "spanY");
          final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfClass = CursorUtil.getColumnIndexOrThrow(_cursor, "_class");
          final List<Layout> _result = new ArrayList<Layout>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new Layout(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTitle),
                __itemTypeConverter.fromInt(_cursor.isNull(_cursorIndexOfItemType) ? null : _cursor.getInt(_cursorIndexOfItemType)),
                _cursor.getString(_cursorIndexOfIntent),
                _cursor.isNull(_cursorIndexOfContainer) ? null : _cursor.getLong(_cursorIndexOfContainer),
                _cursor.getInt(_cursorIndexOfScreenPriority), _cursor.getInt(_cursorIndexOfCellX), _cursor.getInt(_cursorIndexOfCellY),
                _cursor.isNull(_cursorIndexOfSpanX) ? null : _cursor.getInt(_cursorIndexOfSpanX),
                _cursor.isNull(_cursorIndexOfSpanY) ? null : _cursor.getInt(_cursorIndexOfSpanY),
                _cursor.getString(_cursorIndexOfIconPath), _cursor.getString(_cursorIndexOfPackage),
                _cursor.getString(_cursorIndexOfClass)));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    });
  }
}
