/*
 * Stores and reads Report rows in a Room database. Each row holds a type kept as text through
 * Report.ReportTypeConverter, a status code, a timestamp, an optional externalId, package name,
 * version and message, and a numeric id key. The constructor builds three adapters: INSERT OR
 * REPLACE, DELETE by id and UPDATE by id. Each write method wraps one adapter call in its own
 * transaction. The three reads are RxJava Singles that run once per subscription: the full list,
 * the total count, and a count matching a package name and status code. Each query statement comes
 * from Room's pool and returns to it only when its Callable is finalized.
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

import com.evdaro.w.installer.model.db.Report;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ReportDaoImpl extends ReportDao {
    private final RoomDatabase database;
    private final EntityDeletionOrUpdateAdapter<Report> deletionAdapter;
    private final EntityInsertionAdapter<Report> insertionAdapter;
    /**
     * One converter instance serves both directions, ReportType to text on writes and text back to
     * ReportType on reads, so stored and loaded types use the same mapping.
     */
    private final Report.ReportTypeConverter reportTypeConverter = new Report.ReportTypeConverter();
    private final EntityDeletionOrUpdateAdapter<Report> updateAdapter;

    public ReportDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Report>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so the database assigns the key, while
                // any other id is written as given. For example, id 0 gets a new key, and id 7
                // writes the row with id 7 or, through OR REPLACE, overwrites it.
                return "INSERT OR REPLACE INTO `Report` (`type`,`statusCode`,`timestamp`,`externalId`,`packageName`,`version`,`message`,`id`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Report value) {
                // A null result from the converter is stored as NULL; placeholders 1 to 8 follow
                // the column order of the query.
                String _tmp = ReportDaoImpl.this.reportTypeConverter.toString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                stmt.bindLong(2, value.getStatusCode());
                stmt.bindLong(3, value.getTimestamp());
                // externalId and version are boxed Longs: null becomes NULL, and any other value
                // is bound through longValue().
                if (value.getExternalId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getExternalId().longValue());
                }
                if (value.getPackageName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPackageName());
                }
                if (value.getVersion() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getVersion().longValue());
                }
                if (value.getMessage() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMessage());
                }
                // Bound last to fill the nullif placeholder at the end of the VALUES list.
                stmt.bindLong(8, value.getId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Report>(database) {
            @Override
            public String createQuery() {
                // Matches on id alone, so only the argument's id decides which row is removed.
                return "DELETE FROM `Report` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Report value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Report>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT undoes just this statement on a constraint error and throws, so
                // the caller's transaction ends without being marked successful.
                return "UPDATE OR ABORT `Report` SET `type` = ?,`statusCode` = ?,`timestamp` = ?,`externalId` = ?,`packageName` = ?,`version` = ?,`message` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Report value) {
                String _tmp = ReportDaoImpl.this.reportTypeConverter.toString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                stmt.bindLong(2, value.getStatusCode());
                stmt.bindLong(3, value.getTimestamp());
                if (value.getExternalId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getExternalId().longValue());
                }
                if (value.getPackageName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPackageName());
                }
                if (value.getVersion() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getVersion().longValue());
                }
                if (value.getMessage() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getMessage());
                }
                stmt.bindLong(8, value.getId());
                // The id fills both the SET value and the WHERE key, so an update rewrites every
                // other column but keeps the row's id; a Report whose id is not stored changes
                // nothing.
                stmt.bindLong(9, value.getId());
            }
        };
    }

    @Override
    public long insertAndGetRowId(Report report) {
        // Room's check that this blocking write is not run inside a suspending transaction. Each
        // write below keeps the same begin, mark successful, end order, so an exception before
        // setTransactionSuccessful rolls the write back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the SQLite rowid of the row just written.
            long _result = this.insertionAdapter.insertAndReturnId(report);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insert(Report... reports) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All reports share one transaction, so an exception on any of them leaves none
            // written.
            this.insertionAdapter.insert(reports);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateAll(List<? extends Report> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Goes through the INSERT OR REPLACE adapter, so each Report is written whole, and a
            // Report with id 0 gets a newly assigned key as set out at the insert query.
            this.insertionAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(Report report) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Only report.getId() is used; the argument's other fields are not compared.
            this.deletionAdapter.handle(report);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(List<? extends Report> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Runs the DELETE by id for every Report in the list, within the one transaction
            // above.
            this.deletionAdapter.handleMultiple(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Report report) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(report);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Single<List<Report>> getReports() {
        // Released only when the Callable is finalized, because the Single may call it again for
        // each new subscription.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Report", 0);
        // Unlike a table-observing Flowable, this Single does not re-run when the Report table
        // changes, so later writes are seen only by a new subscription.
        return RxRoom.createSingle(new Callable<List<Report>>() {
            @Override
            public List<Report> call() {
                return queryReports();
            }

            @Override
            protected void finalize() {
                _statement.release();
            }

            public List<Report> queryReports() {
                ReportDaoImpl.this.database.beginTransaction();
                List<Report> _result;
                try {
                    Cursor _cursor = DBUtil.query(ReportDaoImpl.this.database, _statement, false, null);
                    try {
                        int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                        int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "statusCode");
                        int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                        int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
                        int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
                        int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
                        int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                        int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        // An empty table gives an empty list rather than an error.
                        _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            String _tmp = _cursor.getString(_cursorIndexOfType);
                            // fromString turns the stored text back into a ReportType; a NULL
                            // column reaches it as null.
                            Report.ReportType _tmpType = ReportDaoImpl.this.reportTypeConverter.fromString(_tmp);
                            long _tmpStatusCode = _cursor.getLong(_cursorIndexOfStatusCode);
                            long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                            // isNull is checked first so a NULL externalId comes back as null
                            // rather than as a number; version below is read the same way.
                            Long _tmpExternalId = _cursor.isNull(_cursorIndexOfExternalId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfExternalId));
                            String _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                            Long _tmpVersion = _cursor.isNull(_cursorIndexOfVersion) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfVersion));
                            String _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                            long _tmpId = _cursor.getLong(_cursorIndexOfId);
                            // The arguments follow the field order used by the insert query's
                            // columns, with id last.
                            Report _item = new Report(_tmpType, _tmpStatusCode, _tmpTimestamp, _tmpExternalId, _tmpPackageName, _tmpVersion, _tmpMessage, _tmpId);
                            _result.add(_item);
                        }
                        ReportDaoImpl.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    ReportDaoImpl.this.database.endTransaction();
                }
                return _result;
            }
        });
    }

    @Override
    public Single<Integer> countAllReports() {
        // COUNT(*) returns one row even for an empty table, so with no reports the Single emits 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Report", 0);
        return RxRoom.createSingle(new Callable<Integer>() {
            @Override
            public Integer call() {
                return queryCount();
            }

            @Override
            protected void finalize() {
                _statement.release();
            }

            public Integer queryCount() {
                ReportDaoImpl.this.database.beginTransaction();
                Integer _result;
                try {
                    _result = null;
                    Cursor _cursor = DBUtil.query(ReportDaoImpl.this.database, _statement, false, null);
                    try {
                        // Column 0 is the only column in a COUNT(*) result.
                        if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                            _result = Integer.valueOf(_cursor.getInt(0));
                        }
                        if (_result == null) {
                            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                        }
                        ReportDaoImpl.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    ReportDaoImpl.this.database.endTransaction();
                }
                return _result;
            }
        });
    }

    @Override
    public Single<Integer> isDeleteReportAvailableAlready(String packageName, int statusCode) {
        // LIKE treats the package name as a pattern, so % and _ inside it act as wildcards, while
        // statusCode must match exactly. For example, two reports with that package and status
        // code 3 plus one with code 4 give 2 when asked for code 3.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Report WHERE packageName like ? AND statusCode =?", 2);
        if (packageName == null) {
            // A null package name binds NULL, for which LIKE is never true, so the count comes out
            // 0.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packageName);
        }
        // The int status code is widened to long for binding.
        _statement.bindLong(2, statusCode);
        return RxRoom.createSingle(new Callable<Integer>() {
            @Override
            public Integer call() {
                return queryCount();
            }

            @Override
            protected void finalize() {
                _statement.release();
            }

            public Integer queryCount() {
                ReportDaoImpl.this.database.beginTransaction();
                Integer _result;
                try {
                    _result = null;
                    Cursor _cursor = DBUtil.query(ReportDaoImpl.this.database, _statement, false, null);
                    try {
                        // The emitted value is the number of matching reports, with 0 meaning none
                        // match.
                        if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                            _result = Integer.valueOf(_cursor.getInt(0));
                        }
                        if (_result == null) {
                            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                        }
                        ReportDaoImpl.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    ReportDaoImpl.this.database.endTransaction();
                }
                return _result;
            }
        });
    }
}
