/*
 * Stores and reads AppTrayItem rows in the Room table AppTrayItem, using statement adapters that
 * the constructor builds once and each write method reuses. Deletes and updates find a row by the
 * pair packageName and className, while inserts use INSERT OR REPLACE, so a row whose unique key
 * clashes is overwritten. Each write runs in its own transaction, which is marked successful only
 * after the statement returns, so an exception leaves nothing committed. getAppTrayItems returns a
 * Single that queries only when subscribed, while getPackageNames queries at once on the calling
 * thread.
 */
package com.evdaro.w.installer.database;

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

import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.w.installer.model.db.AppTrayItem;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppTrayItemDao_Impl extends AppTrayItemDao {
  // Room database that supplies the connection and the transaction used by every method below.
  private final RoomDatabase database;

  // Writes all four columns, and the OR REPLACE clause makes a key conflict replace the existing
  // row instead of failing.
  private final EntityInsertionAdapter<AppTrayItem> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<AppTrayItem> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<AppTrayItem> updateAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AppTrayItemDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<AppTrayItem>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AppTrayItem` (`title`,`isAppsPreloadedFolder`,`packageName`,`className`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppTrayItem value) {
        // A null string is bound as SQL NULL. Indexes are 1-based and follow the column order of
        // the INSERT.
        if (value.getTitle() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTitle());
        }
        // The boolean is stored as 1 or 0, and getAppTrayItems reads any nonzero value back as
        // true.
        statement.bindLong(2, value.isAppsPreloadedFolder() ? 1L : 0L);
        if (value.getPackageName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getPackageName());
        }
        if (value.getClassName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getClassName());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AppTrayItem>(database) {
      @Override
      public String createQuery() {
        // A row whose packageName or className is NULL never matches, because NULL = NULL is not
        // true in SQL.
        return "DELETE FROM `AppTrayItem` WHERE `packageName` = ? AND `className` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppTrayItem value) {
        if (value.getPackageName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getPackageName());
        }
        if (value.getClassName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getClassName());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<AppTrayItem>(database) {
      @Override
      public String createQuery() {
        // OR ABORT stops this statement on a constraint violation. Parameters 5 and 6 repeat the
        // item's own key, so the matched row gets its key columns rewritten with the same values.
        return "UPDATE OR ABORT `AppTrayItem` SET `title` = ?,`isAppsPreloadedFolder` = ?,`packageName` = ?,`className` = ? WHERE `packageName` = ? AND `className` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppTrayItem value) {
        if (value.getTitle() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTitle());
        }
        statement.bindLong(2, value.isAppsPreloadedFolder() ? 1L : 0L);
        if (value.getPackageName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getPackageName());
        }
        if (value.getClassName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getClassName());
        }
        // The WHERE values come from the same object as the SET values, so a null key part makes
        // the comparison NULL and no row is updated.
        if (value.getPackageName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getPackageName());
        }
        if (value.getClassName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getClassName());
        }
      }
    };
    // A single compiled whole-table DELETE that SharedSQLiteStatement lets later calls reuse.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppTrayItem";
        return _query;
      }
    };
  }

  @Override
  public long insertAndGetRowId(AppTrayItem appTrayItem) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The row ID that SQLite reports for the new or replacing row is returned after the commit
      // is marked.
      long _result = insertionAdapter.insertAndReturnId(appTrayItem);
      // Success must be marked before endTransaction for the insert to commit. If
      // insertAndReturnId throws, this is skipped and endTransaction rolls back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(AppTrayItem... appTrayItems) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All items share one transaction, so an exception on any item discards every row. Empty
      // varargs commit an empty transaction.
      insertionAdapter.insert(appTrayItems);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(List<? extends AppTrayItem> appTrayItems) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Rows go through the insertion adapter, so each item is written with INSERT OR REPLACE. New
      // keys add rows and existing keys replace them.
      insertionAdapter.insert(appTrayItems);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(AppTrayItem appUsage) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Only packageName and className of the passed item are used, and the other fields are
      // ignored.
      deletionAdapter.handle(appUsage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(List<? extends AppTrayItem> appUsages) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Each listed item is passed to the DELETE by packageName and className, so matching rows
      // are removed and nothing is inserted. All deletions share one transaction.
      deletionAdapter.handleMultiple(appUsages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(AppTrayItem appUsage) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // If no row has the item's key, nothing changes and no error is raised.
      updateAdapter.handle(appUsage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAllAppTrayItems() {
    database.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and is released in finally after
    // endTransaction, so it goes back to the pool even if the delete throws.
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
  public Single<List<AppTrayItem>> getAppTrayItems() {
    final String _sql = "SELECT * FROM AppTrayItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs only when the Single is subscribed, on the subscriber's thread or
    // scheduler, not when this method returns.
    return RxRoom.createSingle(new Callable<List<AppTrayItem>>() {
      @Override
      public List<AppTrayItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are looked up by name once before the loop, and getColumnIndexOrThrow
          // throws if a column is missing.
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfIsAppsPreloadedFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppsPreloadedFolder");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          // An empty table gives an empty list, not an error.
          final List<AppTrayItem> _result = new ArrayList<AppTrayItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppTrayItem _item;
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final boolean _tmpIsAppsPreloadedFolder;
            _tmpIsAppsPreloadedFolder = _cursor.getInt(_cursorIndexOfIsAppsPreloadedFolder) != 0;
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final String _tmpClassName;
            if (_cursor.isNull(_cursorIndexOfClassName)) {
              _tmpClassName = null;
            } else {
              _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            }
            _item = new AppTrayItem(_tmpTitle,_tmpIsAppsPreloadedFolder,_tmpPackageName,_tmpClassName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, so it stays usable for
      // repeated subscriptions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<String> getPackageNames() {
    final String _sql = "SELECT packageName FROM AppTrayItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Unlike getAppTrayItems, the query runs right away on the calling thread.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Index 0 is the only selected column. A NULL packageName is added to the list as a null
        // entry.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because this query object is used once and not captured by any callback.
      _statement.release();
    }
  }
}
