package jp.norvemex.mobileid.installer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.IconType;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;

public class ContentProvider extends android.content.ContentProvider {

    /**
     * Set in onCreate, which the platform calls before any other provider method; every CRUD
     * method below gets its database from it.
     */
    private SQLiteOpenHelper mOpenHelper;
    private static Logger log = Logger.getLogger(ContentProvider.class);

    /**
     * Authority of this content provider.
     */
    static final String AUTHORITY = "com.evdaro.installer";

    /**
     * Table URIs with a single path segment, the table name, which SqlArguments uses directly;
     * appending a row id gives the two-segment single-row form.
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/components");
    public static final Uri URI_PACKS = Uri.parse("content://" + AUTHORITY + "/packs");
    public static final Uri URI_INSTALLER_FAVORITES = Uri
            .parse("content://" + AUTHORITY + "/favorites");
    public static final Uri URI_DOWNLOADS = Uri.parse("content://" + AUTHORITY + "/downloads");


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // For an id URI args.where is _id=<id>, so at most that one row is deleted.
        count = db.delete(args.table, args.where, args.args);
        // Observers hear of the delete only when a row was actually removed, and only if the
        // notify parameter allows it.
        if (count > 0) sendNotify(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        SqlArguments args = new SqlArguments(uri, null, null);
        // No where clause means a table URI, so the type is a directory; an id URI always produces
        // an _id clause and is reported as a single item. For example .../packs gives
        // vnd.android.cursor.dir/vnd.sprint.packs.
        if (TextUtils.isEmpty(args.where)) {
            return "vnd.android.cursor.dir/vnd.sprint." + args.table;
        } else {
            return "vnd.android.cursor.item/vnd.sprint." + args.table;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = null;
        // The one-argument SqlArguments rejects id URIs, so inserts must target a bare table URI.
        SqlArguments args = new SqlArguments(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(args.table, null, initialValues);
        // SQLiteDatabase.insert returns -1 on failure, in which case null is returned and nobody
        // is notified; on success the row id is appended, e.g. rowId 12 on .../favorites yields
        // .../favorites/12, and observers are notified with that URI.
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
            sendNotify(result);
        }
        return result;
    }

    public boolean onCreate() {
        // Only obtains the helper; the database itself is opened later by the getWritableDatabase
        // call inside each operation.
        mOpenHelper = IDSQLOpenHelper.getInstance(getContext());
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Only the table comes from here; an id URI adds its row restriction through args.where.
        qb.setTables(args.table);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // No grouping or having is applied; the caller's sort order is passed through unchanged.
        Cursor result = qb.query(db, projection, args.where, args.args, null, null, sortOrder);
        // Registering the request URI lets a later notifyChange from sendNotify on the same URI
        // reach this cursor's observers.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where,
                args.args);
        if (count > 0) sendNotify(uri);
        return count;
    }

    @Override
    @SuppressWarnings("checkstyle:ReturnCount")
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Like insert, bulk inserts accept only table URIs.
        SqlArguments args = new SqlArguments(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All rows go in one transaction so either every row is stored or none is.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                long result = db.insert(args.table, null, v);
                // On the first failed row the method returns 0 without marking the transaction
                // successful, so the finally block rolls back every earlier insert and no
                // notification is sent.
                if (result < 0) return 0;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once with the table URI rather than per row and reports how many values were
        // given, e.g. 3 for three rows; an empty array still commits, notifies and returns 0.
        sendNotify(uri);
        return values.length;
    }

    private void sendNotify(Uri uri) {
        // A missing notify parameter counts as true, so only an explicit other value such as
        // notify=false suppresses the change notification.
        String notify = uri.getQueryParameter("notify");
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        String url = uri.toString();
        // Everything from the first occurrence of /data in the full URI string is used as a
        // filesystem path; a URI without that substring gets null.
        int dataIndex = url.indexOf("/data");
        if (dataIndex < 0) {
            return null;
        }
        String insidePath = url.substring(dataIndex);
        ParcelFileDescriptor pfd = null;
        try {
            // Canonical forms resolve .. segments and symbolic links before the prefix check, so a
            // path such as the data dir followed by /../other ends up outside the base and is
            // refused.
            File f = new File(insidePath).getCanonicalFile();
            File base = new File(getContext().getApplicationInfo().dataDir).getCanonicalFile();
            // Appending the separator stops a sibling directory whose name merely begins with the
            // data dir's name from matching; the data directory itself also fails this test. The
            // mode argument is ignored, so files are only ever opened read-only.
            if (f.getPath().startsWith(base.getPath() + File.separator)) {
                pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (FileNotFoundException e) {
            /* do nothing */
        } catch (IOException e) {
            /* do nothing */
        }
        // A path outside the base, a missing file or a failed path resolution all end here with
        // null.
        return pfd;
    }

    /**
     * Loads the favorites of the given pack and builds the desktop, placing items inside
     * their folders.
     */
    public static Desktop getDesktop(Context context, String packId) {
        Desktop desktop = new Desktop();
        String[] selectionArgs = {packId};
        ContentResolver resolver = context.getContentResolver();
        // Rows of one pack, ordered by container ascending; folder grouping does not rely on this
        // order because children are attached only after every row is read.
        Cursor c = resolver.query(URI_INSTALLER_FAVORITES, null, Favorites.PACKID + "=?",
                selectionArgs, Favorites.CONTAINER + " ASC");
        List<DesktopItem> desktopItems = new ArrayList<>();
        List<DesktopItem> allItems = new ArrayList<>();
        // Folder items keyed by their launcher id, so any item whose container equals that id can
        // be placed inside it.
        Map<Long, DesktopFolder> folders = new HashMap<>();
        try {
            // An empty result skips straight to closing the cursor and yields a desktop with no
            // items.
            if (c.moveToFirst()) {
                // Column indexes are looked up once for all rows; a column missing from the result
                // gives -1.
                int idIndex = c.getColumnIndex(Favorites.LAUNCHER_ID);
                int containerIndex = c.getColumnIndex(Favorites.CONTAINER);
                int screenIndex = c.getColumnIndex(Favorites.SCREEN);
                int titleIndex = c.getColumnIndex(Favorites.TITLE);
                int itemTypeIndex = c.getColumnIndex(Favorites.ITEM_TYPE);
                int cellXIndex = c.getColumnIndex(Favorites.CELLX);
                int cellYIndex = c.getColumnIndex(Favorites.CELLY);
                int spanXIndex = c.getColumnIndex(Favorites.SPANX);
                int spanYIndex = c.getColumnIndex(Favorites.SPANY);
                int iconTypeIndex = c.getColumnIndex(Favorites.ICON_TYPE);
                int iconResourceIndex = c.getColumnIndex(Favorites.ICON_RESOURCE);
                int iconPackageIndex = c.getColumnIndex(Favorites.ICON_PACKAGE);
                int iconIndex = c.getColumnIndex(Favorites.ICON);
                int appWidgetIdIndex = c.getColumnIndex(Favorites.APPWIDGET_ID);
                int intentIndex = c.getColumnIndex(Favorites.INTENT);
                int uriIndex = c.getColumnIndex(Favorites.URI);
                int isShortcutIndex = c.getColumnIndex(Favorites.IS_SHORTCUT);
                int extrasIndex = c.getColumnIndex(Favorites.EXTRAS);
                int widgetPkgIndex = c.getColumnIndex(Favorites.WIDGET_PKG_NAME);
                int widgetClsIndex = c.getColumnIndex(Favorites.WIDGET_CLS_NAME);
                do {
                    // Unknown item types fall back to an application.
                    int itemTypeValue = c.getInt(itemTypeIndex);
                    ItemType itemType = ItemType.APPLICATION;
                    for (ItemType t : ItemType.values()) {
                        if (t.getType() == itemTypeValue) {
                            itemType = t;
                            break;
                        }
                    }
                    DesktopItem item;
                    // Folders get the DesktopFolder subtype so that other items can later be added
                    // to them as children.
                    if (itemType.equals(ItemType.FOLDER)) {
                        item = new DesktopFolder();
                    } else {
                        item = new DesktopItem();
                    }
                    item.setItemType(itemType);
                    item.setContainer(c.getInt(containerIndex));
                    item.setScreenPriority(c.getInt(screenIndex));
                    item.setTitle(c.getString(titleIndex));
                    item.setCellX(c.getInt(cellXIndex));
                    item.setCellY(c.getInt(cellYIndex));
                    item.setSpanX(c.getInt(spanXIndex));
                    item.setSpanY(c.getInt(spanYIndex));
                    int iconTypeValue = c.getInt(iconTypeIndex);
                    // If no IconType matches the stored value, the item's icon type is simply left
                    // unset.
                    for (IconType t : IconType.values()) {
                        if (t.getType() == iconTypeValue) {
                            item.setIconType(t);
                            break;
                        }
                    }
                    item.setIconResource(c.getString(iconResourceIndex));
                    item.setIconPackage(c.getString(iconPackageIndex));
                    item.setIcon(c.getBlob(iconIndex));
                    item.setAppWidgetId(c.getInt(appWidgetIdIndex));
                    item.setIntent(c.getString(intentIndex));
                    item.setUri(c.getString(uriIndex));
                    item.setShortcut(c.getInt(isShortcutIndex) == 1);
                    // The id comes from the l_id column, into which ContentValuesFactory.forDB
                    // renames an incoming _id; folder containers refer to this id.
                    item.setId(c.getInt(idIndex));
                    if (item.getItemType().equals(ItemType.APPWIDGET)) {
                        String widgetPkg = c.getString(widgetPkgIndex);
                        String widgetCls = c.getString(widgetClsIndex);
                        // A relative class name is resolved against the package name.
                        if (widgetCls.startsWith(".")) {
                            widgetCls = widgetPkg + widgetCls;
                        }
                        // For example package a.b with class .C becomes the component a.b/a.b.C,
                        // while a fully qualified class name is used as it is.
                        item.setAppWidgetProvider(new ComponentName(widgetPkg, widgetCls));
                    }
                    item.setExtras(c.getBlob(extrasIndex));
                    if (!"v4".startsWith("v3") && item.getItemType().equals(ItemType.FOLDER)) {
                        // Each folder is recorded by id here; since all rows are first collected
                        // in allItems, a child read before its folder is still matched in the
                        // second pass.
                        folders.put(item.getId(), (DesktopFolder) item);
                    }
                    allItems.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while reading rows is only logged; rows read before it are still laid
            // out and the cursor is still closed.
            log.w("Error loading favorites to the launcher", e);
        } finally {
            c.close();
        }
        for (DesktopItem item : allItems) {
            // Items whose container is a known folder id go into that folder and stay off the top
            // level, so a folder nested in another folder ends up inside its parent; every other
            // item goes onto the desktop list.
            if (folders.containsKey(item.getContainer())) {
                folders.get(item.getContainer()).addChild(item);
                continue;
            }
            desktopItems.add(item);
        }
        if (log.isVerboseLoggable()) {
            for (DesktopItem item : desktopItems) {
                log.v("Adding favorite: " + item.toString());
            }
        }
        // Pack extras are set before the items; if setDesktopItems throws, the exception is logged
        // and the desktop is still returned.
        setPackScreenInfo(resolver, desktop, packId);
        try {
            desktop.setDesktopItems(desktopItems);
        } catch (LauncherFacadeException e) {
            log.i("getDesktop()", e);
        }
        return desktop;
    }

    /** Copies the extras of the given pack to the desktop. */
    private static void setPackScreenInfo(ContentResolver resolver, Desktop desktop, String packId) {
        String[] projection = {packs.EXTRAS};
        String[] selectionArgs = {packId};
        // Selects the pack row by its id column; only the first match is used, and a missing pack
        // leaves the desktop extras untouched.
        Cursor c = resolver.query(URI_PACKS, projection, packs.ID + "=?", selectionArgs, null);
        if (c.moveToFirst()) {
            desktop.setExtras(c.getBlob(c.getColumnIndex(packs.EXTRAS)));
        }
        c.close();
    }

    /** Uri arguments used to query, update, or delete. */
    static class SqlArguments {
        /** Table to use for SQL query or operation. */
        public final String table;
        /** Where clause or null. */
        public final String where;
        /** Arguments for where clause or null. */
        public final String[] args;

        /** Constructs arguments from a table uri or a table/id uri. */
        SqlArguments(final Uri uri, final String where, final String[] args) {
            // One path segment names a table and keeps the caller's selection; two segments are
            // table and row id, and the id becomes the where clause. For example .../favorites/7
            // gives table favorites, where _id=7 and no arguments.
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.where = where;
                this.args = args;
            } else if (uri.getPathSegments().size() != 2) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            } else if (!TextUtils.isEmpty(where)) {
                throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
            } else {
                this.table = uri.getPathSegments().get(0);
                // ContentUris.parseId reads the last segment as a number, so a non-numeric id
                // fails with NumberFormatException.
                this.where = BaseColumns._ID + "=" + ContentUris.parseId(uri);
                this.args = null;
            }
        }

        /** Constructs uri with content://authority/table form. */
        SqlArguments(final Uri uri) {
            // Only table URIs are accepted here; insert and bulkInsert use this form.
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.where = null;
                this.args = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    /**
     * Column names and integer item type codes for component rows; the codes run 0 to 4 and 6 to
     * 9.
     */
    public static final class components {

        public final static String COMPONENT_VERSION = "componentVersion";
        /** The title of the component. */
        public static final String TITLE = "title";

        /** The icon package components. */
        public static final String ICON_PACKAGE = "iconPackage";

        /** The icon resource for components. */
        public static final String ICON_RESOURCE = "iconResource";

        /** The item Type for components. */
        public static final String ITEM_TYPE = "itemType";

        /** The install is Fail or not. */
        public static final String IS_FAIL_INSTALL = "isFailInstall";

        public static final int ITEM_TYPE_APP = 0;

        public static final int ITEM_TYPE_RINGTONE = 1;

        public static final int ITEM_TYPE_WALLPAPER = 2;

        public static final int ITEM_TYPE_WALLPAPER_THUMB = 3;

        public static final int ITEM_TYPE_LAYOUT = 4;

        /** The Pack Id in which the item is installed. */
        public static final String PACK_ID = "packId";

        public static final int ITEM_TYPE_BOOKMARKS = 6;

        public static final int ITEM_TYPE_SHORTCUTS = 7;
        /** If Component is keep .*/
        public static final String KEEP = "keep";

        /** To keep packName*/
        public static final String PACK_NAME = "packName";

        /** The package component belongs. */
        public static final String PACKAGE = "package";
        /**
         * Store the path and mime type of the component element.
         */
        public static final String PATH = "path";

        /**
         * The package version
         */
        public static final String PACK_VERSION = "packVersion";

        public static final String MTS_CONTENT_ID = "MTS_contentID";

        public static final int ITEM_TYPE_CONFIG = 8;

        public static final int ITEM_TYPE_TERM_AND_SERVICE = 9;
    }

    /**
     * packs common Class.
     */
    public static final class packs {
        /**
         * Table and column names for pack rows; getDesktop matches ID against a pack id and reads
         * EXTRAS as a blob.
         */
        public static final String TABLE_NAME = "packs";

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String AUTHOR = "author";
        public static final String DESCRIPTION = "descr";
        public static final String SRC_URL = "srcUrl";
        public static final String CONTACT_EMAIL = "contEmail";
        public static final String CONTACT_URL = "contUrl";
        public static final String CONTACT_PHONE = "contPhone";
        public static final String VERSION_CODE = "verCode";
        public static final String VERSION_NAME = "verName";
        public static final String PSI_ID = "psiId";
        public static final String CORE_SAVE_DATE = "coreSaveDate";
        public static final String LOCKED = "isLocked";
        public static final String DEFAULT = "isDefault";
        public static final String IS_FAIL_INSTALL = "isFailInstall";
        public static final String EXTRAS = "extras";
        public static final String PACK_TYPE = "packType";
        public static final String ICON = "icon";
        public static final String SWITCHER_ICON = "swIcon";
        public static final String BACKPORT = "isBackport";
        public static final String ENABLE_NOTIFICATION = "enableNotification";
        public static final String UPDATE_AVAILABLE = "updateAvailable";
    }

    /**
     * downloads Common Class
     */
    public static final class downloads {
        /**
         * Table and column names for download rows.
         */
        public static final String TABLE_NAME = "downloads";

        // Download status variable
        public static final String DL_STATUS = "status";

        // A user-visible title for the download operation
        public static final String DL_TITLE = "title";

        public static final String DL_FILE_PATH = "filepath";

        //Percentage Complete of Download
        public static final String DL_PERCENT_COMPLETE = "percentComplete";

        public static final String DL_SOURCE = "source";

        public static final String DL_PACK_ID = "packId";

        public static final String DL_DETAILS_INTENT = "detailsIntent";

        public static final String DL_INSTALL_INTENT = "installIntent";

        public static final String DL_PACK_SIZE = "packSize";

        public static final String DL_PACK_TYPE = "packType";

        public static final String DL_DEFAULT = "isDefault";

        public static final String DL_LOCKED = "isLocked";

        public static final String DL_BACKPORT_PACK = "isBackportPack";
    }


    /**
     * Column definitions of favorites table.
     */
    public static final class Favorites {
        public static final int CONTAINER_HOTSEAT = -101;

        /**
         * Constant defining the item type for a folder.
         */
        public static final int ITEM_TYPE_USER_FOLDER = 2;

        /**
         * Constant defining the item type for a widget.
         */
        public static final int ITEM_TYPE_APPWIDGET = 4;

        /**
         * The title of an item.
         */
        public static final String TITLE = "title";

        /**
         * Represents item ID GC
         */
        public static final String LAUNCHER_ID = "l_id";

        /** The item type. */
        public static final String ITEM_TYPE = "itemType";

        /** The icon type of the item. */
        public static final String ICON_TYPE = "iconType";

        /**
         * The icon package for the launcher icon.
         */
        public static final String ICON_PACKAGE = "iconPackage";

        /**
         * The icon resource name for the launcher icon.
         */
        public static final String ICON_RESOURCE = "iconResource";

        /**
         * The launcher icon.
         */
        public static final String ICON = "icon";

        /**
         * Represents container ID GC.
         */
        public static final String CONTAINER = "container";

        /** Represents screen. */
        public static final String SCREEN = "screen";

        /** The cell's x position in the screen. */
        public static final String CELLX = "cellX";

        /** The cell's y position in the screen. */
        public static final String CELLY = "cellY";

        /**
         * The cell's horizontal span for a widget.
         */
        public static final String SPANX = "spanX";

        /**
         * The cell's vertical span for a widget.
         */
        public static final String SPANY = "spanY";

        /**
         * The intent of the shortcut.
         */
        public static final String INTENT = "intent";

        /**
         * The uri to attach to the shortcut on launch.
         */
        public static final String URI = "uri";

        /**
         * The app widget package name.
         */
        public static final String WIDGET_PKG_NAME = "widgetPkgName";

        /**
         * The app widget class name.
         */
        public static final String WIDGET_CLS_NAME = "widgetClsName";

        /**
         * The APP Widget ID.
         */
        public static final String APPWIDGET_ID = "appWidgetId";

        /** user configurable mode. */
        public static final String DISPLAY_MODE = "displayMode";

        /** Whether this item is shortcut */
        public static final String IS_SHORTCUT = "isShortcut";

        /**
         * Items Belongs to.
         */
        public static final String PACKID = "packId";

        /**
         * These two names are not in ContentValuesFactory's key set, so forDB moves values under
         * them into the serialized extras.
         */
        static final String ITEM_DATA = "itemData";
        static final String PROFILE_NUM = "profileNum";
        /**
         * Holds the serialized map of keys forDB did not recognize; getDesktop passes it to each
         * item as raw bytes without reading it.
         */
        public static final String EXTRAS = "extras";
    }

    /**
     * Column names for delivery entries, held as implicitly static final fields of a nested
     * interface.
     */
    public static final class Delivery {
        public interface DeliveryColumns {
            /**
             * Represents the status of the Delivery entry.
             */
            String STATUS = "status";

            /**
             * Represents the send flag of the Delivery entry.
             */
            String FLAG_SEND = "flagSend";

            /**
             * Represents the pack id of the Delivery entry.
             */
            String PACK_ID = "packId";

            /** Represents the delivery id of the Delivery entry. */
            String DELIVERY_ID = "deliveryId";

            /**
             * Represents the longitude of the Delivery entry.
             */
            String LONGITUDE = "longitude";

            /** Represents the latitude of the Delivery entry. */
            String LATITUDE = "latitude";

            /**
             * Represents the error message of the Delivery entry.
             */
            String ERROR_MSG = "errMsg";

            /**
             * Represents the time updated of the Delivery entry.
             */
            String TIME_UPDATED = "timeUpdated";

            /** Represents the version code */
            String PACK_VERSION_CODE = "verCode";

            /** Represents the version name */
            String PACK_VERSION_NAME = "verName";

            /** Represents the pack author */
            String PACK_AUTHOR = "author";
        }
    }
}
