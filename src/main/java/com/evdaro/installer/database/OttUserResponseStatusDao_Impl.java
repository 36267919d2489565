/*
 * Reads and writes OttUserResponseStatus rows in Room's SQLite database. The constructor prepares
 * three entity adapters and two reusable shared statements: one adapter inserts or replaces, and
 * the other two delete and update rows keyed on packageName plus itemType. Each write method wraps
 * a single adapter or statement call in its own transaction and commits only when that call
 * returns normally. Reads go through DBUtil.query and map each row's four columns back into an
 * entity. getStatusById defers its query to subscription time through an RxJava Single.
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

import com.evdaro.w.installer.model.db.OttUserResponseStatus;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class OttUserResponseStatusDao_Impl extends OttUserResponseStatusDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<OttUserResponseStatus> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<OttUserResponseStatus> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<OttUserResponseStatus> updateAdapter;
    /**
     * Shared statements are compiled once and handed out by acquire(). Each use must release() the
     * statement again, which deleteById does in its finally block.
     */
    private final SharedSQLiteStatement deleteByIdStatement;
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * These public wrappers forward to delete, update and insertAndGetRowId, each of which opens
     * its own transaction.
     */
    public void deleteItem(OttUserResponseStatus status) {
        delete(status);
    }

    public void updateItem(OttUserResponseStatus status) {
        update(status);
    }

    public long insertItem(OttUserResponseStatus status) {
        return insertAndGetRowId(status);
    }

    public OttUserResponseStatusDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // With INSERT OR REPLACE, a row clashing with an existing key is removed and the new one
        // written, so inserting an existing entity overwrites it instead of failing.
        this.insertionAdapter = new EntityInsertionAdapter<OttUserResponseStatus>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `OttUserResponseStatus` (`contentID`,`isToProcess`,`packageName`,`itemType`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, OttUserResponseStatus status) {
                // Values are bound by position in the column order listed in the SQL. isToProcess
                // is stored as 1 or 0, and a null packageName is bound as SQL NULL through
                // bindNull.
                supportSQLiteStatement.bindLong(1, (long) status.getContentID());
                supportSQLiteStatement.bindLong(2, status.isToProcess() ? 1 : 0);
                if (status.getPackageName() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, status.getPackageName());
                }
                supportSQLiteStatement.bindLong(4, (long) status.getItemType());
            }
        };
        // Rows are matched on packageName and itemType only. Since packageName = NULL is never
        // true in SQL, an entity whose packageName is null deletes nothing.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<OttUserResponseStatus>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `OttUserResponseStatus` WHERE `packageName` = ? AND `itemType` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, OttUserResponseStatus status) {
                if (status.getPackageName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, status.getPackageName());
                }
                supportSQLiteStatement.bindLong(2, (long) status.getItemType());
            }
        };
        // UPDATE OR ABORT stops the statement if the new values break a constraint. Slots 1 to 4
        // carry the new values and slots 5 and 6 the WHERE key, all taken from the same entity. An
        // update can therefore change contentID and isToProcess but never move a row to another
        // packageName or itemType, and a null packageName matches no row.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<OttUserResponseStatus>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `OttUserResponseStatus` SET `contentID` = ?,`isToProcess` = ?,`packageName` = ?,`itemType` = ? WHERE `packageName` = ? AND `itemType` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, OttUserResponseStatus status) {
                supportSQLiteStatement.bindLong(1, (long) status.getContentID());
                supportSQLiteStatement.bindLong(2, status.isToProcess() ? 1 : 0);
                if (status.getPackageName() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, status.getPackageName());
                }
                supportSQLiteStatement.bindLong(4, (long) status.getItemType());
                if (status.getPackageName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, status.getPackageName());
                }
                supportSQLiteStatement.bindLong(6, (long) status.getItemType());
            }
        };
        // SQLite column names are case-insensitive, so contentId here matches the contentID
        // column.
        this.deleteByIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM OttUserResponseStatus WHERE contentId = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM OttUserResponseStatus";
            }
        };
    }

    /**
     * Returns the SQLite row id reported by the insert-or-replace statement. If the adapter
     * throws, setTransactionSuccessful is skipped and endTransaction in the finally block rolls
     * the insert back.
     */
    public long insertAndGetRowId(OttUserResponseStatus status) {
        // Throws if the current thread is inside a suspending Room transaction, where this
        // blocking access is not allowed.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long insertAndReturnId = this.insertionAdapter.insertAndReturnId(status);
            this.database.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insert(OttUserResponseStatus... ottUserResponseStatusArr) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(ottUserResponseStatusArr);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateAll(List<? extends OttUserResponseStatus> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void delete(OttUserResponseStatus status) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(status);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(List<? extends OttUserResponseStatus> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void update(OttUserResponseStatus status) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(status);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteById(int i) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteByIdStatement.acquire();
        statement.bindLong(1, (long) i);
        this.database.beginTransaction();
        try {
            int executeUpdateDelete = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return executeUpdateDelete;
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(statement);
        }
    }

    @Override
    public int getCount() {
        // COUNT(*) always yields exactly one row, so the fallback 0 only covers an empty cursor.
        // Both the cursor and the pooled query are released even if reading throws.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM OttUserResponseStatus", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<OttUserResponseStatus> getAllStatuses() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM OttUserResponseStatus", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
            // rather than handing back an index of -1 to read from.
            int contentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contentID");
            int isToProcessIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isToProcess");
            int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
            int itemTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "itemType");
            // The list is presized to the row count; an empty table yields an empty list, never
            // null.
            ArrayList<OttUserResponseStatus> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Any non-zero stored isToProcess becomes true, and a NULL packageName comes back
                // as null.
                arrayList.add(new OttUserResponseStatus(cursor.getLong(contentIdIndex), cursor.getInt(isToProcessIndex) != 0, cursor.getString(packageNameIndex), cursor.getInt(itemTypeIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Single<OttUserResponseStatus> getStatusById(int i) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM OttUserResponseStatus WHERE contentID = ? ", 1);
        query.bindLong(1, (long) i);
        return RxRoom.createSingle(new Callable<OttUserResponseStatus>() {
            @Override
            public OttUserResponseStatus call() throws Exception {
                OttUserResponseStatus status;
                Cursor cursor = DBUtil.query(OttUserResponseStatusDao_Impl.this.database, query, false, null);
                try {
                    int contentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contentID");
                    int isToProcessIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isToProcess");
                    int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
                    int itemTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "itemType");
                    // Only the first row the cursor returns is used, even if several rows share
                    // the contentID.
                    if (cursor.moveToFirst()) {
                        status = new OttUserResponseStatus(cursor.getLong(contentIdIndex), cursor.getInt(isToProcessIndex) != 0, cursor.getString(packageNameIndex), cursor.getInt(itemTypeIndex));
                    } else {
                        status = null;
                    }
                    if (status != null) {
                        return status;
                    }
                    // When no row matches, the Single fails with an EmptyResultSetException whose
                    // message includes the SQL, instead of emitting null, which a Single cannot
                    // carry.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Query returned empty result set: ");
                    sb.append(query.getSql());
                    throw new EmptyResultSetException(sb.toString());
                } finally {
                    cursor.close();
                }
            }

            // The query is reused on every subscription, so it is only released once the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }
}
