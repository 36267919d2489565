/*
 * Stores Content objects in the Content table of a Room database and reads them back, alone or
 * joined with OttUserResponseStatus. The constructor builds three adapters for insert-or-replace,
 * delete and update. Each binds an object's fields to positional parameters in column order, and
 * each write method wraps its adapter call in a transaction on the shared database. Read methods
 * build their SQL, often with an IN list sized to the caller's list, bind the arguments, and turn
 * each cursor row back into a Content through the same 18 column-to-field steps. Methods that
 * return Single defer the query until subscription and release their pooled statement only when
 * the callable is finalized; the others run on the calling thread and release in a finally block.
 */
package com.evdaro.installer.database;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.api.Content;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Concrete ContentDao; each public method except the constructor overrides a ContentDao
 * declaration. All of them share the one database handle, the type converter and the three
 * adapters built in the constructor.
 */
@SuppressWarnings("unchecked")
public final class ContentDaoImpl extends ContentDao {
  /**
   * Database handle that every method queries, compiles statements against and opens transactions
   * on; it is set once in the constructor.
   */
  private final RoomDatabase __db;
  
  /**
   * Writes a Content with INSERT OR REPLACE, so a row that clashes with an existing row on a
   * unique or primary-key constraint replaces it instead of failing. It is used by
   * insertAndGetRowId, insert and updateAll.
   */
  private final EntityInsertionAdapter<Content> __insertionAdapterOfContent;
  
  /**
   * One converter instance serves both directions: toString when the adapters bind the type
   * parameter, and fromString when the entity queries rebuild a Content from the type column.
   */
  private final Content.ContentTypeConverter __contentTypeConverter = new Content.ContentTypeConverter();
  
  /**
   * Deletes by the pair id and isOttData, not by id alone; delete and upsert use it.
   */
  private final EntityDeletionOrUpdateAdapter<Content> __deletionAdapterOfContent;
  
  /**
   * Rewrites all 18 columns of the row found by id and isOttData; update uses it.
   */
  private final EntityDeletionOrUpdateAdapter<Content> __updateAdapterOfContent;
  
  /**
   * Only stores the database and builds the adapters. The SQL each adapter returns from
   * createQuery is compiled by Room when the adapter runs, not here.
   */
  public ContentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContent = new EntityInsertionAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // The column list and the placeholder order must stay aligned with the indexes in bind
        // below. Parameter 1 is id, 7 is type, 9 installContentState, 12 isOttData, 15
        // correlationId, 16 isAppUsed and 18 descriptionTitle.
        return "INSERT OR REPLACE INTO `Content` (`id`,`checksum`,`size`,`url`,`filename`,`ver`,`type`,`_package`,`installContentState`,`jsonData`,`priority`,`isOttData`,`appIconUrl`,`appName`,`correlationId`,`isAppUsed`,`description`,`descriptionTitle`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        // Binds one parameter per column, in INSERT-list order. Object-typed fields are tested for
        // null and bound as SQL NULL, while id, installContentState and correlationId are bound
        // straight from their getters.
        stmt.bindLong(1, value.getId());
        if (value.getChecksum() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChecksum());
        }
        // size is the one numeric field with a null check; a null size is stored as NULL and comes
        // back as a null Integer in the read methods.
        if (value.getSize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSize());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilename());
        }
        if (value.getVer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVer());
        }
        final String _tmp;
        // The enum goes through the converter first, and the null test is on the converted string,
        // so whatever the converter returns for a type decides between NULL and text.
        _tmp = __contentTypeConverter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        if (value.get_package() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.get_package());
        }
        // installContentState is bound as a plain int with no null check; this is the value the
        // state filters in the queries below compare against.
        stmt.bindLong(9, value.getInstallContentState());
        if (value.getJsonData() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getJsonData());
        }
        if (value.getPriority() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPriority());
        }
        final int _tmp_1;
        // Booleans are stored as 1 or 0; the read methods turn any non-zero value back into true.
        _tmp_1 = value.isOttData() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        if (value.getAppIconUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAppIconUrl());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAppName());
        }
        // correlationId, like id and installContentState, is a primitive with no NULL branch.
        stmt.bindLong(15, value.getCorrelationId());
        final int _tmp_2;
        _tmp_2 = value.isAppUsed() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        if (value.getDescription() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDescription());
        }
        if (value.getDescriptionTitle() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDescriptionTitle());
        }
      }
    };
    this.__deletionAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // Both the id and the flag must match, so a Content with the right id but the other
        // isOttData value deletes nothing.
        return "DELETE FROM `Content` WHERE `id` = ? AND `isOttData` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        // Parameter 1 is the id and parameter 2 the flag as 1 or 0, matching the two placeholders
        // of the DELETE.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.isOttData() ? 1 : 0;
        stmt.bindLong(2, _tmp);
      }
    };
    this.__updateAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation fails the statement and undoes its changes. SET
        // and WHERE both take id and isOttData from the same object, so an update never moves a
        // row to a new key; it rewrites the other columns of the matching row.
        return "UPDATE OR ABORT `Content` SET `id` = ?,`checksum` = ?,`size` = ?,`url` = ?,`filename` = ?,`ver` = ?,`type` = ?,`_package` = ?,`installContentState` = ?,`jsonData` = ?,`priority` = ?,`isOttData` = ?,`appIconUrl` = ?,`appName` = ?,`correlationId` = ?,`isAppUsed` = ?,`description` = ?,`descriptionTitle` = ? WHERE `id` = ? AND `isOttData` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        // Parameters 1 to 18 repeat the insertion binding exactly; when a column is added, both
        // binders and every read block must change together.
        stmt.bindLong(1, value.getId());
        if (value.getChecksum() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChecksum());
        }
        if (value.getSize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSize());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilename());
        }
        if (value.getVer() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVer());
        }
        final String _tmp;
        _tmp = __contentTypeConverter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        if (value.get_package() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.get_package());
        }
        stmt.bindLong(9, value.getInstallContentState());
        if (value.getJsonData() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getJsonData());
        }
        if (value.getPriority() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPriority());
        }
        final int _tmp_1;
        _tmp_1 = value.isOttData() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        if (value.getAppIconUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAppIconUrl());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAppName());
        }
        stmt.bindLong(15, value.getCorrelationId());
        final int _tmp_2;
        _tmp_2 = value.isAppUsed() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        if (value.getDescription() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDescription());
        }
        if (value.getDescriptionTitle() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDescriptionTitle());
        }
        // Parameters 19 and 20 fill the WHERE clause with the same id and flag already bound at 1
        // and 12.
        stmt.bindLong(19, value.getId());
        final int _tmp_3;
        _tmp_3 = value.isOttData() ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
      }
    };
  }

  @Override
  public long insertAndGetRowId(final Content content) {
    // Room's check that this blocking call is not made while a suspending transaction is held on
    // this thread. It runs before beginTransaction, so nothing is left open when it fails.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfContent.insertAndReturnId(content);
      // Marks the transaction for commit. If insertAndReturnId threw, this line is skipped and
      // endTransaction in the finally block rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and exception, so the transaction begun above is always closed.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Content... contents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContent.insert(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<? extends Content> contents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContent.insert(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Content content) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfContent.handle(content);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends Content> contents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfContent.handleMultiple(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Content content) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfContent.handle(content);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Content>> getContents(List<Integer> installationState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM Content WHERE installContentState NOT IN (");
    // The list size fixes the placeholder count. An empty list yields NOT IN (), which SQLite
    // accepts and treats as true for every row, so the whole table is returned.
    final int _inputSize = installationState.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY priority");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count, because the pooled query is acquired
    // with room for exactly this many bindings.
    final int _argCount = 0 + _inputSize;
    // acquire takes a query object from Room's shared pool, and release hands it back; here
    // release happens only from finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Arguments are bound now, on the caller's thread, so changing the list after the call does
    // not alter the query. A null element binds NULL, and NOT IN with a NULL member is never true,
    // so such a list returns no rows.
    for (Integer _item : installationState) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The callable runs once per subscription and reuses the already-bound statement, so
    // subscribing again repeats the same query with the same arguments.
    return RxRoom.createSingle(new Callable<List<Content>>() {
      @Override
      public List<Content> call() throws Exception {
        // The false argument keeps the cursor as returned instead of copying it, and null passes
        // no cancellation signal. Each call opens its own cursor, which the finally block closes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, not per row.
          // getColumnIndexOrThrow throws when a name is missing, so a renamed column fails here
          // instead of producing wrong fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
          final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
          final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
          // Presized to the row count. No rows gives an empty list, never null, so the Single
          // emits an empty list rather than failing.
          final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Content _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChecksum;
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
            final Integer _tmpSize;
            // size is the only column read with an explicit null check, so a NULL size becomes a
            // null Integer, mirroring the NULL branch in the binders.
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpVer;
            _tmpVer = _cursor.getString(_cursorIndexOfVer);
            final Content.ContentType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            // The converter rebuilds the enum from the stored string; it is the inverse of the
            // toString call in the adapters.
            _tmpType = __contentTypeConverter.fromString(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
            final int _tmpInstallContentState;
            _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            final String _tmpPriority;
            _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
            final boolean _tmpIsOttData;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
            // Any non-zero stored value becomes true, matching the 1 or 0 the adapters write.
            _tmpIsOttData = _tmp_2 != 0;
            final String _tmpAppIconUrl;
            _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final long _tmpCorrelationId;
            _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
            final boolean _tmpIsAppUsed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
            _tmpIsAppUsed = _tmp_3 != 0;
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionTitle;
            _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
            // Constructor arguments follow the table's column order, with the package string
            // passed eighth. A new column needs a matching change here and in every other
            // row-mapping block.
            _item_1 = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Only the cursor is closed; the statement stays bound so that a later subscription can
          // run it again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when the garbage collector finalizes this callable,
        // since the Single may be subscribed any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public Content getContentByPackage(final String id) {
    final String _sql = "SELECT * FROM Content WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and LIKE NULL is never true, so this method then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The same guard as in the write methods, because this query blocks the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
      final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
      final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
      final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
      final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
      final Content _result;
      // Only the first row is read and any further matches are ignored. No rows gives null here,
      // whereas the Single lookups below fail instead.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final Integer _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        }
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpVer;
        _tmpVer = _cursor.getString(_cursorIndexOfVer);
        final Content.ContentType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = __contentTypeConverter.fromString(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
        final int _tmpInstallContentState;
        _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        final String _tmpPriority;
        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
        final boolean _tmpIsOttData;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
        _tmpIsOttData = _tmp_2 != 0;
        final String _tmpAppIconUrl;
        _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
        final String _tmpAppName;
        _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        final long _tmpCorrelationId;
        _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
        final boolean _tmpIsAppUsed;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
        _tmpIsAppUsed = _tmp_3 != 0;
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpDescriptionTitle;
        _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
        _result = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first, then the statement goes back to the pool at once, since
      // nothing can run this query again after the method returns.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<Content>> getOttContent(List<Integer> installationState,
      String packageName) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM Content WHERE isOttData = 1 AND installContentState IN (");
    // With an empty list the IN () test is false, and only rows whose _package equals the argument
    // are returned.
    final int _inputSize = installationState.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") OR _package = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    final String _sql = _stringBuilder.toString();
    // The list placeholders plus one for the package: for states [1, 2] and package a.b, indexes 1
    // and 2 take the states and index 3 takes a.b.
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : installationState) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The package parameter always follows the list, at size + 1, however many list elements were
    // bound.
    _argIndex = 1 + _inputSize;
    // _package = NULL is never true, so a null package leaves only the OTT-and-state branch.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    return RxRoom.createSingle(new Callable<List<Content>>() {
      @Override
      public List<Content> call() throws Exception {
        // Each subscription opens its own cursor on the shared statement; the mapping below
        // matches that of getContents.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
          final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
          final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
          // An empty result gives an empty list, which the Single emits as a normal value.
          final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Content _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChecksum;
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
            final Integer _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpVer;
            _tmpVer = _cursor.getString(_cursorIndexOfVer);
            final Content.ContentType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            // Same converter step as elsewhere; whatever fromString gives for the stored text
            // becomes the Content's type.
            _tmpType = __contentTypeConverter.fromString(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
            final int _tmpInstallContentState;
            _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            final String _tmpPriority;
            _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
            final boolean _tmpIsOttData;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
            _tmpIsOttData = _tmp_2 != 0;
            final String _tmpAppIconUrl;
            _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final long _tmpCorrelationId;
            _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
            final boolean _tmpIsAppUsed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
            _tmpIsAppUsed = _tmp_3 != 0;
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionTitle;
            _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
            _item_1 = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The cursor is closed per run, while the statement stays alive for later subscriptions
          // until finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only through finalization, as in getContents.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Content>> getOttContentForProcessing(List<Integer> installationState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    // Selecting Content.* keeps the status table's columns out of the cursor, so the name lookups
    // below find only Content's own columns.
    _stringBuilder.append("Content.*");
    _stringBuilder.append(" FROM Content INNER JOIN OttUserResponseStatus ON ");
    _stringBuilder.append("Content.id = OttUserResponseStatus.contentID  ");
    // Bare column tests such as this one and isToProcess pass for any non-zero, non-NULL value,
    // not only for 1.
    _stringBuilder.append("WHERE Content.isOttData ");
    _stringBuilder.append("AND Content.installContentState IN (");
    final int _inputSize = installationState.size();
    // An empty list makes IN () false, so the query then returns no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND OttUserResponseStatus.isToProcess");
    final String _sql = _stringBuilder.toString();
    // Only the list is bound; the flag and join conditions are fixed in the SQL text.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : installationState) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    return RxRoom.createSingle(new Callable<List<Content>>() {
      @Override
      public List<Content> call() throws Exception {
        // The query runs on each subscription with the statement bound at call time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
          final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
          final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
          // Presized to the row count, which includes any duplicate rows produced by the join.
          final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Content _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChecksum;
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
            final Integer _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpVer;
            _tmpVer = _cursor.getString(_cursorIndexOfVer);
            final Content.ContentType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = __contentTypeConverter.fromString(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
            final int _tmpInstallContentState;
            _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            final String _tmpPriority;
            _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
            final boolean _tmpIsOttData;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
            _tmpIsOttData = _tmp_2 != 0;
            final String _tmpAppIconUrl;
            _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final long _tmpCorrelationId;
            _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
            final boolean _tmpIsAppUsed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
            _tmpIsAppUsed = _tmp_3 != 0;
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionTitle;
            _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
            _item_1 = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Content>> getOttContentForProcessingUI(List<Integer> installationState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("Content.*");
    _stringBuilder.append(" FROM Content INNER JOIN OttUserResponseStatus ON ");
    _stringBuilder.append("Content.id = OttUserResponseStatus.contentID  ");
    _stringBuilder.append("WHERE Content.isOttData ");
    _stringBuilder.append("AND Content.installContentState IN (");
    // An empty list again gives IN (), so nothing is emitted but an empty list.
    final int _inputSize = installationState.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND OttUserResponseStatus.isToProcess ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : installationState) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    return RxRoom.createSingle(new Callable<List<Content>>() {
      @Override
      public List<Content> call() throws Exception {
        // The cursor comes from the statement bound at call time; each subscription opens and
        // closes its own.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
          final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
          final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
          // Duplicate rows from the join are kept here as well.
          final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Content _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChecksum;
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
            final Integer _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpVer;
            _tmpVer = _cursor.getString(_cursorIndexOfVer);
            final Content.ContentType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = __contentTypeConverter.fromString(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
            final int _tmpInstallContentState;
            _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            final String _tmpPriority;
            _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
            final boolean _tmpIsOttData;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
            _tmpIsOttData = _tmp_2 != 0;
            final String _tmpAppIconUrl;
            _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final long _tmpCorrelationId;
            _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
            final boolean _tmpIsAppUsed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
            _tmpIsAppUsed = _tmp_3 != 0;
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionTitle;
            _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
            _item_1 = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement returns to the pool only on finalization.
        _statement.release();
      }
    });
  }

  @Override
  public List<Content> getOttContentForKeepProcessingUI(List<Integer> installationStateList,
      boolean isToProcess, int installContentState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("Content.*");
    _stringBuilder.append(" FROM Content INNER JOIN OttUserResponseStatus ON ");
    _stringBuilder.append("Content.id = OttUserResponseStatus.contentID  ");
    _stringBuilder.append("WHERE Content.isOttData ");
    _stringBuilder.append("AND Content.installContentState IN (");
    final int _inputSize = installationStateList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append(" ");
    // isToProcess is compared with = here, unlike the bare test in the other join queries, so only
    // the exact bound value 1 or 0 matches.
    _stringBuilder.append(" AND OttUserResponseStatus.isToProcess = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    // UNION rather than UNION ALL drops rows that are identical in every column, so a Content
    // found by both branches is returned once. There is no ORDER BY, so the row order is whatever
    // SQLite produces.
    _stringBuilder.append("UNION SELECT ");
    _stringBuilder.append("Content.*");
    _stringBuilder.append(" FROM Content where installContentState= ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // The list size plus two: for states [4, 5], isToProcess true and state 9, indexes 1 and 2 get
    // 4 and 5, index 3 gets 1 and index 4 gets 9.
    final int _argCount = _inputSize + 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : installationStateList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The flag always sits right after the list, at size + 1.
    _argIndex = 1 + _inputSize;
    final int _tmp;
    _tmp = isToProcess ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // The single state for the second branch comes last, at size + 2.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, installContentState);
    // Blocking read on the caller's thread, so the suspending-transaction guard applies.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
      final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
      final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
      final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
      final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
      // Presized to the row count after UNION has removed duplicates.
      final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Content _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final Integer _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        }
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpVer;
        _tmpVer = _cursor.getString(_cursorIndexOfVer);
        final Content.ContentType _tmpType;
        // Temporaries here are numbered one higher than in the other mapping blocks, because _tmp
        // already holds the bound flag in this method.
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfType);
        _tmpType = __contentTypeConverter.fromString(_tmp_1);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfPackage);
        final int _tmpInstallContentState;
        _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        final String _tmpPriority;
        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
        final boolean _tmpIsOttData;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsOttData);
        _tmpIsOttData = _tmp_3 != 0;
        final String _tmpAppIconUrl;
        _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
        final String _tmpAppName;
        _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        final long _tmpCorrelationId;
        _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
        final boolean _tmpIsAppUsed;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAppUsed);
        _tmpIsAppUsed = _tmp_4 != 0;
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpDescriptionTitle;
        _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
        _item_1 = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_2,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and statement are both let go here, since the list has already been built.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<Long> getContentId(String packageName) {
    final String _sql = "SELECT id FROM Content WHERE _package LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    return RxRoom.createSingle(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // Column 0 is id, the only column selected. No row and a NULL id both leave the result
          // null and fall through to the exception.
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          if (_result == null) {
            // The exception carries the SQL text with its placeholder and reaches subscribers as
            // the Single's error, since a Single cannot emit null.
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Content> findContentByPackage(String packageName) {
    // The excluded states are literals in the SQL, not parameters, so only the package is bound
    // and the acquire call reserves one slot.
    final String _sql = "SELECT * FROM Content WHERE _package LIKE ? AND installContentState NOT IN (3, 300, 301, 401, 400)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    return RxRoom.createSingle(new Callable<Content>() {
      @Override
      public Content call() throws Exception {
        // A fresh cursor per subscription, closed in the finally block below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "_package");
          final int _cursorIndexOfInstallContentState = CursorUtil.getColumnIndexOrThrow(_cursor, "installContentState");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfIsOttData = CursorUtil.getColumnIndexOrThrow(_cursor, "isOttData");
          final int _cursorIndexOfAppIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "appIconUrl");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlationId");
          final int _cursorIndexOfIsAppUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAppUsed");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionTitle");
          final Content _result;
          // Only the first qualifying row becomes the result; later matches are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChecksum;
            _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
            final Integer _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpVer;
            _tmpVer = _cursor.getString(_cursorIndexOfVer);
            final Content.ContentType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = __contentTypeConverter.fromString(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPackage);
            final int _tmpInstallContentState;
            _tmpInstallContentState = _cursor.getInt(_cursorIndexOfInstallContentState);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            final String _tmpPriority;
            _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
            final boolean _tmpIsOttData;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsOttData);
            _tmpIsOttData = _tmp_2 != 0;
            final String _tmpAppIconUrl;
            _tmpAppIconUrl = _cursor.getString(_cursorIndexOfAppIconUrl);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final long _tmpCorrelationId;
            _tmpCorrelationId = _cursor.getLong(_cursorIndexOfCorrelationId);
            final boolean _tmpIsAppUsed;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsAppUsed);
            _tmpIsAppUsed = _tmp_3 != 0;
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionTitle;
            _tmpDescriptionTitle = _cursor.getString(_cursorIndexOfDescriptionTitle);
            _result = new Content(_tmpId,_tmpChecksum,_tmpSize,_tmpUrl,_tmpFilename,_tmpVer,_tmpType,_tmp_1,_tmpInstallContentState,_tmpJsonData,_tmpPriority,_tmpIsOttData,_tmpAppIconUrl,_tmpAppName,_tmpCorrelationId,_tmpIsAppUsed,_tmpDescription,_tmpDescriptionTitle);
          } else {
            _result = null;
          }
          if (_result == null) {
            // The same empty-result handling as getContentId, with this query's SQL in the
            // message.
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released when the callable is finalized.
        _statement.release();
      }
    });
  }

  @Override
  public List<String> getOTTData(List<Integer> installationState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("_package");
    _stringBuilder.append(" FROM Content WHERE isOttData = 1 AND installContentState IN (");
    final int _inputSize = installationState.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size; the OTT flag is a literal in the SQL.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : installationState) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Only one column is selected, so each row is read from index 0 below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presized to the row count; a package that appears in several rows is added once per row.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item_1;
        _item_1 = _cursor.getString(0);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released together once the list is built.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteOTTData(List<Integer> installationState) {
    // The guard runs before any SQL is built or compiled.
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Content WHERE isOttData = 1 AND installContentState IN (");
    final int _inputSize = installationState.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled per call, because the SQL text depends on the list size. Binding
    // happens before the transaction opens; only the execution runs inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : installationState) {
      // A null element binds NULL, which never equals a state, so it deletes nothing by itself.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which this method discards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Closes the transaction, committing when executeUpdateDelete succeeded and rolling back
      // when it threw.
      __db.endTransaction();
    }
  }
}
