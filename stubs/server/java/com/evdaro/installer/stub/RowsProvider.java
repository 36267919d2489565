package com.evdaro.installer.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the content providers of other apps that the program writes to and Robolectric does
 * not have: the launcher's app-tray position provider ({@code com.sec.android.launcher.provider.PostPosition}),
 * the media store ({@code media}), Chrome's and the partner bookmarks, the default launcher's favorites
 * ({@code com.android.launcher2.settings}), the operator edge panel's favorites
 * ({@code com.sec.android.operatorpanel.id}) and the receiver of sent pack files
 * ({@code jp.norvemex.mobileid.stksync.mtsprocess}). The tests register it for
 * those authorities with Robolectric.setupContentProvider. It keeps rows in memory: insert adds a row and answers its uri
 * with the row number; query and delete take no selection, "_id>-1" (every row) or one of the form "column=?".
 * Files opened on it are kept in the cache directory under their last path segment.
 */
public class RowsProvider extends ContentProvider {

    public final List<ContentValues> rows = new CopyOnWriteArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = select(selection, args);
        String[] columns = projection != null ? projection
                : found.isEmpty() ? new String[0] : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = select(selection, args);
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(), uri.getLastPathSegment()),
                android.os.ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<ContentValues> select(String selection, String[] args) {
        List<ContentValues> found = new ArrayList<ContentValues>();
        for (ContentValues row : rows) {
            if (selection == null || selection.equals("_id>-1") || String.valueOf(row.get(selection.substring(0, selection.indexOf('=')).trim())).equals(args[0])) {
                found.add(row);
            }
        }
        return found;
    }
}
