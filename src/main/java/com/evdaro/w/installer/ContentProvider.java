package com.evdaro.w.installer;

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
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.IconType;
import com.evdaro.w.installer.launcher.model.ItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The installer's tables (components, packs, favorites, delivery, downloads) in content.db, the
 * same database file and table layout as the pack installer's IDSQLOpenHelper.
 */
public class ContentProvider extends android.content.ContentProvider {

	private static final Logger log = Logger.getLogger(ContentProvider.class);

	static final String AUTHORITY = "com.evdaro.w.installer.content";

	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/components");
	public static final Uri URI_PACKS = Uri.parse("content://" + AUTHORITY + "/packs");
	public static final Uri URI_INSTALLER_FAVORITES = Uri.parse("content://" + AUTHORITY + "/favorites");
	public static final Uri URI_DELIVERY = Uri.parse("content://" + AUTHORITY + "/delivery");
	public static final Uri URI_DOWNLOADS = Uri.parse("content://" + AUTHORITY + "/downloads");

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		SqlArguments args = new SqlArguments(uri, null, null);
		return (TextUtils.isEmpty(args.where) ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + args.table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.table);
		Cursor result = qb.query(mOpenHelper.getWritableDatabase(), projection, args.where, args.args, null, null, sortOrder);
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SqlArguments args = new SqlArguments(uri, null, null);
		long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
		if (rowId <= 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Loads the favorites saved for the given pack and builds its desktop, with the items of a
	 * folder inside the folder, and the pack's extras.
	 */
	public static Desktop getDesktop(Context context, String packId) {
		Desktop desktop = new Desktop();
		ContentResolver resolver = context.getContentResolver();
		String[] selectionArgs = {packId};
		List<DesktopItem> allItems = new ArrayList<DesktopItem>();
		Map<Long, DesktopFolder> folders = new HashMap<Long, DesktopFolder>();
		Cursor c = resolver.query(URI_INSTALLER_FAVORITES, null, "packId=?", selectionArgs, "container ASC");
		try {
			while (c.moveToNext()) {
				int itemTypeValue = c.getInt(c.getColumnIndexOrThrow("itemType"));
				ItemType itemType = ItemType.APPLICATION;
				for (ItemType t : ItemType.values()) {
					if (t.getType() == itemTypeValue) {
						itemType = t;
						break;
					}
				}
				DesktopItem item = itemType.equals(ItemType.FOLDER) ? new DesktopFolder() : new DesktopItem();
				item.setItemType(itemType);
				item.setId(c.getLong(c.getColumnIndexOrThrow("l_id")));
				item.setContainer(c.getLong(c.getColumnIndexOrThrow("container")));
				item.setScreenPriority(c.getInt(c.getColumnIndexOrThrow("screen")));
				item.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
				item.setCellX(c.getInt(c.getColumnIndexOrThrow("cellX")));
				item.setCellY(c.getInt(c.getColumnIndexOrThrow("cellY")));
				item.setSpanX(c.getInt(c.getColumnIndexOrThrow("spanX")));
				item.setSpanY(c.getInt(c.getColumnIndexOrThrow("spanY")));
				int iconTypeValue = c.getInt(c.getColumnIndexOrThrow("iconType"));
				for (IconType t : IconType.values()) {
					if (t.getType() == iconTypeValue) {
						item.setIconType(t);
						break;
					}
				}
				item.setIconResource(c.getString(c.getColumnIndexOrThrow("iconResource")));
				item.setIconPackage(c.getString(c.getColumnIndexOrThrow("iconPackage")));
				item.setIcon(c.getBlob(c.getColumnIndexOrThrow("icon")));
				item.setAppWidgetId(c.getLong(c.getColumnIndexOrThrow("appWidgetId")));
				item.setIntent(c.getString(c.getColumnIndexOrThrow("intent")));
				item.setUri(c.getString(c.getColumnIndexOrThrow("uri")));
				item.setShortcut(c.getInt(c.getColumnIndexOrThrow("isShortcut")) == 1);
				item.setExtras(c.getBlob(c.getColumnIndexOrThrow("extras")));
				if (itemType.equals(ItemType.APPWIDGET)) {
					item.setAppWidgetProvider(new ComponentName(c.getString(c.getColumnIndexOrThrow("widgetPkgName")),
							c.getString(c.getColumnIndexOrThrow("widgetClsName"))));
				}
				if (item instanceof DesktopFolder) {
					folders.put(item.getId(), (DesktopFolder) item);
				}
				allItems.add(item);
			}
		} finally {
			c.close();
		}
		List<DesktopItem> desktopItems = new ArrayList<DesktopItem>();
		for (DesktopItem item : allItems) {
			if (folders.containsKey(item.getContainer())) {
				folders.get(item.getContainer()).addChild(item);
			} else {
				desktopItems.add(item);
			}
		}
		desktop.setDesktopItems(desktopItems);
		c = resolver.query(URI_PACKS, new String[] {"extras"}, "id=?", selectionArgs, null);
		if (c.moveToFirst()) {
			desktop.setExtras(c.getBlob(0));
		}
		c.close();
		return desktop;
	}

	/** Table, where clause and arguments of a table uri or a table/id uri. */
	static class SqlArguments {
		final String table;
		final String where;
		final String[] args;

		SqlArguments(Uri uri, String where, String[] args) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() == 1) {
				this.table = segments.get(0);
				this.where = where;
				this.args = args;
			} else if (segments.size() == 2 && TextUtils.isEmpty(where)) {
				this.table = segments.get(0);
				this.where = BaseColumns._ID + "=" + ContentUris.parseId(uri);
				this.args = null;
			} else {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
	}

	/** content.db, with the HOME pack (the home screen before any pack) as row 0 of packs. */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "content.db", null, 26);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			log.d("Creating new database");
			db.execSQL("CREATE TABLE IF NOT EXISTS components (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
					+ "package TEXT, packId TEXT, iconPackage TEXT, iconResource TEXT, packName TEXT, packVersion INTEGER, "
					+ "itemType INTEGER, path TEXT, keep TEXT, componentVersion TEXT default 1, MTS_contentID TEXT, "
					+ "isFailInstall INTEGER default 0);");
			db.execSQL("CREATE TABLE IF NOT EXISTS packs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, id TEXT, "
					+ "psiId TEXT, verName TEXT, verCode INTEGER, descr TEXT, author TEXT, contEmail TEXT, contUrl TEXT, "
					+ "contPhone TEXT, icon BLOB, swIcon BLOB, srcUrl TEXT, isDefault INTEGER, isBackport INTEGER, "
					+ "updateAvailable INTEGER, enableNotification INTEGER, isLocked INTEGER, extras BLOB, "
					+ "packType TEXT default switchable, isFailInstall INTEGER default 0, coreSaveDate INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, packId STRING, "
					+ "title TEXT, intent TEXT, itemType INTEGER, iconType INTEGER, iconPackage TEXT, iconResource TEXT, "
					+ "icon BLOB, container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, "
					+ "spanY INTEGER, appWidgetId INTEGER, isShortcut INTEGER, uri TEXT, displayMode INTEGER, "
					+ "l_id INTEGER, extras BLOB, widgetPkgName TEXT, widgetClsName TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS delivery (_id INTEGER PRIMARY KEY AUTOINCREMENT, deliveryId TEXT, "
					+ "status INTEGER, timeUpdated TIMESTAMP, packId TEXT, author TEXT, verName TEXT, verCode TEXT, "
					+ "latitude TEXT, longitude TEXT, flagSend INTEGER, errMsg TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, packId STRING, "
					+ "title TEXT, filepath TEXT, detailsIntent TEXT, installIntent TEXT, percentComplete INTEGER, "
					+ "isDefault INTEGER, isBackportPack INTEGER, isLocked INTEGER, status TEXT, source TEXT, "
					+ "packSize INTEGER, packType TEXT);");
			ContentValues home = new ContentValues();
			home.put("_id", 0);
			home.put("id", "HOME");
			home.put("name", "My ID");
			db.insert("packs", null, home);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
