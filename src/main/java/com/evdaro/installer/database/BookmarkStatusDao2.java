/*
 * Stores BookmarkStatus rows with the columns contentID, version, title and url through Room. The
 * constructor builds an insert-or-replace adapter, a delete adapter, an update adapter and a
 * shared DELETE statement once, against the given RoomDatabase, and the write methods reuse them.
 * Each write method asserts it is not inside a suspending transaction and opens a transaction. It
 * then runs one adapter or statement, marks success and ends the transaction in finally, so an
 * exception rolls the write back. Reads map the four columns back into BookmarkStatus objects,
 * either at once as a list or later as an RxJava Single that fails when no row matches.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.db.BookmarkStatus;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkStatusDao2 extends BookmarkStatusDao {
  // Every transaction, adapter and cursor in this class goes through this one database handle.
  private final RoomDatabase database;

  private final EntityInsertionAdapter<BookmarkStatus> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<BookmarkStatus> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<BookmarkStatus> updateAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  public BookmarkStatusDao2(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<BookmarkStatus>(database) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, inserting an object whose key already exists overwrites that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `BookmarkStatus` (`contentID`,`version`,`title`,`url`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkStatus value) {
        // Parameters are bound in column order: contentID, version, title, url. A null title or
        // url is bound as SQL NULL, so bindString never receives null.
        stmt.bindLong(1, value.getContentID());
        stmt.bindLong(2, value.getVersion());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<BookmarkStatus>(database) {
      @Override
      public String createQuery() {
        // Only contentID is bound, so a row is matched by contentID alone and the object's other
        // fields are ignored.
        return "DELETE FROM `BookmarkStatus` WHERE `contentID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkStatus value) {
        stmt.bindLong(1, value.getContentID());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BookmarkStatus>(database) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint violation. contentID is both set and used
        // as the WHERE key from the same getter, so an update changes the other columns of the row
        // that already has that id.
        return "UPDATE OR ABORT `BookmarkStatus` SET `contentID` = ?,`version` = ?,`title` = ?,`url` = ? WHERE `contentID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkStatus value) {
        stmt.bindLong(1, value.getContentID());
        stmt.bindLong(2, value.getVersion());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        // Parameter 5 is the WHERE key. Because it repeats getContentID, an object whose id has no
        // row updates nothing.
        stmt.bindLong(5, value.getContentID());
      }
    };
    // SharedSQLiteStatement compiles this DELETE once and lends it out through acquire and
    // release, so every acquire must be paired with a release.
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BookmarkStatus WHERE contentId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertAndGetRowId(final BookmarkStatus obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row. setTransactionSuccessful comes
      // after the insert, so if the insert throws, endTransaction rolls back.
      final long _result = insertionAdapter.insertAndReturnId(obj);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(final BookmarkStatus... obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The varargs array is written row by row inside one transaction, so either all objects are
      // stored or none are.
      insertionAdapter.insert(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends BookmarkStatus> obj) {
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
  public void delete(final BookmarkStatus obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle runs the DELETE once for obj. If no row has its contentID, zero rows are affected
      // and no error is raised.
      deleteAdapter.handle(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends BookmarkStatus> obj) {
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
  public void update(final BookmarkStatus obj) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // If no row has this contentID, the UPDATE affects zero rows and nothing is raised.
      updateAdapter.handle(obj);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int getBookmarkStatusCount(final int contentId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, contentId);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public List<BookmarkStatus> getBookmarkStatuses() {
    final String _sql = "SELECT * FROM BookmarkStatus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    // The query runs at once on the calling thread, not lazily like the Single-returning methods.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop. getColumnIndexOrThrow fails at
      // once if the schema lacks a column.
      final int _cursorIndexOfContentID = CursorUtil.getColumnIndexOrThrow(_cursor, "contentID");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // The list is presized to the cursor's row count. An empty table yields an empty list, never
      // null.
      final List<BookmarkStatus> _result = new ArrayList<BookmarkStatus>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BookmarkStatus _item;
        final int _tmpContentID;
        _tmpContentID = _cursor.getInt(_cursorIndexOfContentID);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final String _tmpTitle;
        // getString returns null for a SQL NULL title or url, and that null is passed straight
        // into the constructor.
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item = new BookmarkStatus(_tmpContentID,_tmpVersion,_tmpTitle,_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query returned in finally, on both the normal path and
      // the exceptional path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<BookmarkStatus> getBookmarkStatus(final int contentId) {
    final String _sql = "SELECT * FROM BookmarkStatus WHERE contentID = ? ";
    // The statement is acquired and bound now, but it only runs when the Single is subscribed.
    // Each subscription reruns call() against this same bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contentId);
    return RxRoom.createSingle(new Callable<BookmarkStatus>() {
      @Override
      public BookmarkStatus call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfContentID = CursorUtil.getColumnIndexOrThrow(_cursor, "contentID");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final BookmarkStatus _result;
          // Only the first row is read. With no match, the Single fails with
          // EmptyResultSetException rather than emitting null, which an RxJava Single cannot
          // carry.
          if (_cursor.moveToFirst()) {
            final int _tmpContentID;
            _tmpContentID = _cursor.getInt(_cursorIndexOfContentID);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result = new BookmarkStatus(_tmpContentID,_tmpVersion,_tmpTitle,_tmpUrl);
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
        // The bound statement must outlive any single call() because the Single can be subscribed
        // again. It is therefore returned to the pool only when the garbage collector finalizes
        // this callable.
        _statement.release();
      }
    });
  }
}
