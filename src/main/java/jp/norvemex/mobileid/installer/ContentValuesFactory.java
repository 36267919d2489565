/*
 * Turns caller-supplied ContentValues into a row for the favorites table. Values under known
 * column names are copied with their types, and an _id key is renamed to the l_id launcher id
 * column. Every other key is gathered into a map that is Java-serialized into the single extras
 * blob column. getDesktop in ContentProvider later hands that blob to items as raw bytes.
 */
package jp.norvemex.mobileid.installer;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider.Favorites;

/**
 * Clears bad projections and serializes extras.
 */
public class ContentValuesFactory {
	
	private static Logger log = Logger.getLogger(ContentValuesFactory.class);
	
    /** Names of the content table columns. */
    static Set<String> keys = new HashSet<>(Arrays.asList(
            Favorites.PACKID,
            Favorites.TITLE,
            Favorites.INTENT,
            Favorites.ITEM_TYPE,
            Favorites.ICON_TYPE,
            Favorites.ICON_PACKAGE,
            Favorites.ICON_RESOURCE,
            Favorites.ICON,
            Favorites.CONTAINER,
            Favorites.SCREEN,
            Favorites.CELLX,
            Favorites.CELLY,
            Favorites.SPANX,
            Favorites.SPANY,
            Favorites.APPWIDGET_ID,
            Favorites.URI,
            Favorites.DISPLAY_MODE,
            Favorites.IS_SHORTCUT,
            Favorites.WIDGET_PKG_NAME,
            Favorites.WIDGET_CLS_NAME ));

    /**
     * Generates the content values to insert or update rows in the db.  Drop bad projections and
     * save extra columns.
     *
     * @param out The content values to insert into the database.
     * @return The content values with bad projections removed and extras.
     */
    @SuppressWarnings("checkstyle:ReturnCount")
    public static ContentValues forDB(final ContentValues out) {
        // A null input yields null rather than an empty set of values.
        if (out != null) {
            Map<String, Object> extras = new HashMap<String, Object>();
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Object> e : out.valueSet()) {
            	// Every key and value is written to the debug log, including blobs and future
            	// extras.
            	log.d("forDB: key: " + e.getKey() + " value: " + e.getValue());
                // Known columns are copied directly; l_id and extras are not in the key set, so a
                // caller passing them by name has them put into the extras map.
                if (keys.contains(e.getKey())) {
                    addValue(values, e.getKey(), e.getValue());
                } else if (BaseColumns._ID.equals(e.getKey())) {
                    // The content provider defines the launcher Id column name as "l_id".
                	log.d("Converting _id to l_id");
                    addValue(values, Favorites.LAUNCHER_ID, e.getValue());
                } else {
                    // Values here must be Serializable; otherwise writing the map throws
                    // NotSerializableException and the whole extras column is dropped.
                    extras.put(e.getKey(), e.getValue());
                }
            }
            // When every key was a known column no extras column is written, so an update leaves
            // existing extras unchanged.
            if (!extras.isEmpty()) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    serializeToOutputStream(extras ,stream);
                    values.put(Favorites.EXTRAS, stream.toByteArray());
                } catch (IOException ex) {
                    // On failure the values are still returned, just without the extras column.
                    ex.printStackTrace();
                }
            }
            return values;
        }
        return null;
    }

    private static void addValue(final ContentValues values, final String key, final Object value) {
        // A value of any type not listed here is skipped and its column is left out.
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        }
    }

    private static void serializeToOutputStream(final Object o, final OutputStream outStream)
            throws IOException {
        ObjectOutputStream objStream = null;
        try {
            objStream = new ObjectOutputStream(outStream);
            objStream.writeObject(o);
            objStream.flush();
        } finally {
            // Closing the object stream also closes the ByteArrayOutputStream, which has no effect
            // on it, so toByteArray still returns the bytes afterwards.
            objStream.close();
        }
    }
}
