/*
 * Stores and reads Parameter rows, each a name key with a long value and a boolean value, in a
 * Room database. The constructor builds three statement adapters: an INSERT OR REPLACE, a DELETE
 * by name and an UPDATE by name. Each write method wraps one adapter call in its own transaction,
 * so an exception part way leaves no change. Reads return RxJava types: a Flowable that re-runs
 * the whole-table query whenever the Parameter table changes, and a Single that looks up one row
 * by name. Each read statement comes from Room's pool and goes back to it only when its Callable
 * is finalized.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdaro.w.installer.model.db.Parameter;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ParameterDaoImpl extends ParameterDao {
    /**
     * Every adapter and query below opens and ends its transactions on this one database.
     */
    private final RoomDatabase database;
    private final EntityDeletionOrUpdateAdapter<Parameter> deletionAdapter;
    private final EntityInsertionAdapter<Parameter> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<Parameter> updateAdapter;

    public ParameterDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Parameter>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a write with an existing name overwrite that row instead of
                // failing, so insert, insertAndGetRowId and updateAll all write a new row or
                // overwrite an existing one.
                return "INSERT OR REPLACE INTO `Parameter` (`name`,`longVal`,`boolVal`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Parameter value) {
                // A null name is bound as SQL NULL; placeholders 1 to 3 follow the column order of
                // the query above.
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
                stmt.bindLong(2, value.getLongVal());
                // The boolean is stored as 1 or 0, and reads turn any nonzero value back into
                // true.
                stmt.bindLong(3, value.getBoolVal() ? 1L : 0L);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Parameter>(database) {
            @Override
            public String createQuery() {
                // A NULL name never matches under =, so deleting a Parameter whose name is null
                // removes no row.
                return "DELETE FROM `Parameter` WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Parameter value) {
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Parameter>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT undoes just this statement on a constraint error and throws, so
                // the caller's transaction ends without being marked successful.
                return "UPDATE OR ABORT `Parameter` SET `name` = ?,`longVal` = ?,`boolVal` = ? WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Parameter value) {
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
                stmt.bindLong(2, value.getLongVal());
                stmt.bindLong(3, value.getBoolVal() ? 1L : 0L);
                // The name fills both the SET value and the WHERE key, so an update can change
                // longVal and boolVal but never renames a row; a Parameter whose name is not
                // stored updates nothing.
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
            }
        };
    }

    @Override
    public long insertAndGetRowId(Parameter parameter) {
        // Room's check that this blocking write is not run inside a suspending transaction. Every
        // write below keeps the same begin, mark successful, end order, so an exception before
        // setTransactionSuccessful makes endTransaction roll the write back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the SQLite rowid of the row just written.
            long _result = this.insertionAdapter.insertAndReturnId(parameter);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insert(Parameter... parameters) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All parameters share one transaction, so an exception on any of them leaves none
            // written; an empty array writes nothing and still commits.
            this.insertionAdapter.insert(parameters);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateAll(List<? extends Parameter> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Goes through the INSERT OR REPLACE adapter, so each listed Parameter is written
            // whole: an existing name is overwritten and a new name is added as a row.
            this.insertionAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(Parameter parameter) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Only the name takes part; the argument's longVal and boolVal are ignored.
            this.deletionAdapter.handle(parameter);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(List<? extends Parameter> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Runs the DELETE by name for every Parameter in the list, inside the one transaction
            // opened above.
            this.deletionAdapter.handleMultiple(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Parameter parameter) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(parameter);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Flowable<List<Parameter>> getParameters() {
        // Acquired once per getParameters call and reused on every re-run of the query, so it is
        // released in finalize rather than after the first run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Parameter", 0);
        // The true argument runs the Callable in a transaction, and the table array makes Room
        // emit a fresh list each time a write invalidates the Parameter table.
        return RxRoom.createFlowable(this.database, true, new String[]{"Parameter"}, new Callable<List<Parameter>>() {
            @Override
            public List<Parameter> call() {
                return queryParameters();
            }

            @Override
            protected void finalize() {
                _statement.release();
            }

            public List<Parameter> queryParameters() {
                ParameterDaoImpl.this.database.beginTransaction();
                List<Parameter> _result;
                try {
                    Cursor _cursor = DBUtil.query(ParameterDaoImpl.this.database, _statement, false, null);
                    try {
                        int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                        int _cursorIndexOfLongVal = CursorUtil.getColumnIndexOrThrow(_cursor, "longVal");
                        int _cursorIndexOfBoolVal = CursorUtil.getColumnIndexOrThrow(_cursor, "boolVal");
                        // Sized from the row count; an empty table yields an empty list, never
                        // null.
                        _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            String _tmpName = _cursor.getString(_cursorIndexOfName);
                            long _tmpLongVal = _cursor.getLong(_cursorIndexOfLongVal);
                            boolean _tmpBoolVal = _cursor.getInt(_cursorIndexOfBoolVal) != 0;
                            Parameter _item = new Parameter(_tmpName, _tmpLongVal, _tmpBoolVal);
                            _result.add(_item);
                        }
                        ParameterDaoImpl.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    ParameterDaoImpl.this.database.endTransaction();
                }
                return _result;
            }
        });
    }

    @Override
    public Single<Parameter> getParameter(String parameter) {
        // The name is bound when getParameter is called, so every subscription to the returned
        // Single looks up that same name.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Parameter WHERE name = ? LIMIT 1", 1);
        if (parameter == null) {
            // A null name binds NULL, which = never matches, so the Single ends in the
            // empty-result error.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, parameter);
        }
        return RxRoom.createSingle(new Callable<Parameter>() {
            @Override
            public Parameter call() {
                return queryParameter();
            }

            @Override
            protected void finalize() {
                _statement.release();
            }

            public Parameter queryParameter() {
                ParameterDaoImpl.this.database.beginTransaction();
                Parameter _result;
                try {
                    _result = null;
                    Cursor _cursor = DBUtil.query(ParameterDaoImpl.this.database, _statement, false, null);
                    try {
                        int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                        int _cursorIndexOfLongVal = CursorUtil.getColumnIndexOrThrow(_cursor, "longVal");
                        int _cursorIndexOfBoolVal = CursorUtil.getColumnIndexOrThrow(_cursor, "boolVal");
                        // LIMIT 1 allows at most one row; with none, _result stays null and the
                        // check below fires.
                        if (_cursor.moveToFirst()) {
                            String _tmpName = _cursor.getString(_cursorIndexOfName);
                            long _tmpLongVal = _cursor.getLong(_cursorIndexOfLongVal);
                            boolean _tmpBoolVal = _cursor.getInt(_cursorIndexOfBoolVal) != 0;
                            _result = new Parameter(_tmpName, _tmpLongVal, _tmpBoolVal);
                        }
                        if (_result == null) {
                            // A name with no row reaches the subscriber as an
                            // EmptyResultSetException on the Single's error path, never as a null
                            // value.
                            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                        }
                        ParameterDaoImpl.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    ParameterDaoImpl.this.database.endTransaction();
                }
                return _result;
            }
        });
    }
}
