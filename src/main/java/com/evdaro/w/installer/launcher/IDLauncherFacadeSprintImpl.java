/*
 * Reads, replaces and edits the home-screen favorites stored in a launcher content provider,
 * leaving rows held in the hotseat container, or in folders placed there, untouched. Reading
 * queries every row outside those containers, turns each row into a DesktopItem or DesktopFolder,
 * and nests a row under a folder already seen whose id matches its container. Replacing first
 * wipes the same rows, then inserts each item through the init-id URI without notification. It
 * inserts folder children with the new folder row id as their container, and only then sends
 * change notifications so the launcher reloads once. All provider access goes through the
 * application context's ContentResolver, and the only shared field is the static logger.
 */
package com.evdaro.w.installer.launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.LayoutManager;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.IconType;
import com.evdaro.w.installer.launcher.model.ItemType;
import com.evdaro.w.installer.launcher.model.LauncherFacadeException;
import com.evdaro.w.installer.launcher.model.LauncherInfo;
import com.evdaro.w.installer.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class IDLauncherFacadeSprintImpl.
 * Launcher facade backed by the launcher2 favorites provider.
 */
public class IDLauncherFacadeSprintImpl implements IDLauncherFacade {

	/** Provider constants. */
	static final String AUTHORITY =
	    "com.android.launcher2.settings";

	/** The authority id. */
	static final String AUTHORITY_ID =
		"com.android.launcher2.settings.id";

	/** The table favorites */
	static final String TABLE_FAVORITES = "favorites";

	/** Parameter used to determine if triggering changes. */
	static final String PARAMETER_NOTIFY = "notify";

	/** The parameter init id. */
	static final String PARAMETER_INITID = "initId";

	/** Content URI with notifications. */
	static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=true");

	/** Content URI without notifications. */
	static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/"
				+ TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=false");

	/** The content uri no notification init id. */
	static final Uri CONTENT_URI_NO_NOTIFICATION_INIT_ID = Uri.parse("content://" + AUTHORITY_ID + "/"
				+ TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=false" + "&" + PARAMETER_INITID + "=true");

	/** URI notified to reset the app widgets. */
	static final Uri CONTENT_APPWIDGET_RESET_URI = Uri.parse("content://" + AUTHORITY + "/" + "appWidgetReset");

	/** The content appwidget unbind uri. */
	static final Uri CONTENT_APPWIDGET_UNBIND_URI = Uri.parse("content://" + AUTHORITY_ID + "/" + "appWidgetUnbind");

	/**
	 * Static so the static query helpers below can log too.
	 */
	private static Logger log = Logger.getLogger(IDLauncherFacadeSprintImpl.class);

	@Override
	public Desktop getDesktop() throws LauncherFacadeException {
		log.d("getDesktop()");

		Desktop d = new Desktop();
		// getCurrentFavorites returns null rather than an empty list when no rows match, so the
		// returned desktop's item list can be null.
		List<DesktopItem> diList = getCurrentFavorites();

		d.setDesktopItems(diList);

		return d;
	}

	@Override
	public List<Uri> restoreDesktop(Desktop desktop) throws LauncherFacadeException {
		if (log.isLoggable(3)) {
			if (desktop != null) {
				log.d("restoreDesktop(): Desktop = " + desktop.toString());
			}
		}

		List<DesktopItem> items = desktop.getDesktopItems();

		// A restore passes false, so each item's stored screen value is written back unchanged.
		return setDesktop(items, false);
	}

	@Override
	public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException {
		if (log.isLoggable(3)) {
			if (desktop != null) {
				log.d("setNewDesktop(): Desktop = " + desktop.toString());
			}
		}

		List<DesktopItem> items = desktop.getDesktopItems();

		// Passing true makes setDesktop remap every top-level item's screen through
		// LayoutManager.prioritiesScreen before inserting it.
		return setDesktop(items, true);
	}

	@Override
	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) throws LauncherFacadeException {
		if (log.isLoggable(3)) {
			if (desktopItem != null) {
				log.d("addDesktopItemNoNotify(): title = " + desktopItem.getTitle() + " " + desktopItem.toStringLite());
			}
		}

		Uri rVal = null;

		Context ctx = Util.getApplication();
		ContentResolver cr = ctx.getContentResolver();

		ContentValues cv = DesktopModelBuilder.convertToCVForService(desktopItem);

		// The extras key produced by the model builder is dropped, so it is never sent to the
		// provider.
		cv.remove("extras");

		// The insert goes to the init-id authority with notify=false, so the launcher is not told
		// until notifyFavoritesChanges runs; the result is the new row URI, or null if the
		// provider inserted nothing.
		rVal = cr.insert(CONTENT_URI_NO_NOTIFICATION_INIT_ID, cv);

		return rVal;
	}

	@Override
	public void deleteDesktopItemsByIDNoNotify(long[] desktopItemIds) throws LauncherFacadeException {
		if (log.isLoggable(3)) {
			log.d("deleteDesktopItemsByIDNoNotify(): # to delete = " + (desktopItemIds != null ? desktopItemIds.length : 0));
		}

		if (desktopItemIds != null) {
			Context ctx = Util.getApplication();
			ContentResolver cr = ctx.getContentResolver();

			for (long id : desktopItemIds) {
				// Runs one delete per id, matching on _id, without notification; callers must call
				// notifyFavoritesChanges afterwards for the launcher to see the removal.
				cr.delete(CONTENT_URI_NO_NOTIFICATION, "_id = ?", new String[] {String.valueOf(id)});
			}
		}
	}

	@Override
	public void deleteWidgetsFromHostByID(int[] appWidgetIds) throws LauncherFacadeException {
		if (log.isLoggable(3)) {
			log.d("deleteWidgetsFromHostByID(): # to delete = " + (appWidgetIds != null ? appWidgetIds.length : 0));
		}

		if (appWidgetIds != null) {
			Context ctx = Util.getApplication();
			ContentResolver cr = ctx.getContentResolver();

			for (int id : appWidgetIds) {
				// No selection is given; the widget id reaches the unbind URI only through the
				// selection arguments, one delete call per id.
				cr.delete(CONTENT_APPWIDGET_UNBIND_URI, null, new String[] {String.valueOf(id)});
			}
		}
	}

	@Override
	public void notifyFavoritesChanges() throws LauncherFacadeException {
		Context ctx = Util.getApplication();

		log.d("notifyFavoritesChanges(): Notifying favorites changed");

		// Favorites are announced on the notify=true URI first, then the widget reset URI is
		// notified; setDesktop calls this once, after all of its inserts.
		ctx.getContentResolver().notifyChange(CONTENT_URI, null);

		log.d("notifyFavoritesChanges(): Notifying widget reset");

		ctx.getContentResolver().notifyChange(CONTENT_APPWIDGET_RESET_URI, null);
	}

	@Override
	public LauncherInfo getLauncherInfo() throws LauncherFacadeException  {
		log.d("getLauncherInfo()");

		LauncherInfo info = new LauncherInfo();
		// Fixed values, not read from the device: this component and a 4 by 4 home-screen grid.
		info.setLauncher(new ComponentName("com.android.launcher", "com.android.launcher2.Launcher"));
		info.setHomescreenColumns(4);
		info.setHomescreenRows(4);

		return info;
	}

	/**
	 * Wipe desktop. Delete all favorites from the desktop except those in the hotseat
	 */
	private void wipeDesktop() {
		log.d("wipeDesktop(): Deleting favorites from Desktop");

		Context ctx = Util.getApplication();
		String containers = getHotSeatContainerIds(ctx);
		// The delete goes through the notifying URI; with containers "-101,12" it removes every
		// row except those held directly in -101 or in folder 12, so the hotseat and its folder
		// contents survive.
		int rows = ctx.getContentResolver().delete(CONTENT_URI, "container NOT IN (" + containers + ")", null);

		log.d("wipeDesktop(): Deleted rows: " + rows);
	}

	/**
	 * Sets the desktop.
	 *
	 * @param items the items
	 * @param isNew whether screen priorities must be mapped for a new desktop
	 * @return the uris of the inserted items
	 */
	private List<Uri> setDesktop(List<DesktopItem> items, boolean isNew) throws LauncherFacadeException {
		List<Uri> uris = null;

		// The wipe runs even when items is null; in that case nothing is inserted, notifications
		// still fire and null is returned instead of a list.
		wipeDesktop();

		if (items != null) {
			uris = new ArrayList<Uri>();

			for (DesktopItem di : items) {
				if (isNew) {
					// Only top-level items are remapped; for example, if prioritiesScreen maps 0
					// to 2, an item saved on screen 0 is inserted on screen 2, while folder
					// children keep their own screen value.
					di.setScreenPriority(LayoutManager.prioritiesScreen.get(di.getScreenPriority()));
				}

				Uri uri = addDesktopItemNoNotify(di);

				if (uri != null) {
					uris.add(uri);

					if (di.getItemType().equals(ItemType.FOLDER)) {
						// Persist the children objects then
						long id = ContentUris.parseId(uri);

						DesktopFolder df = (DesktopFolder) di;

						List<DesktopItem> children = df.getChildren();

						if (children != null) {
							for (DesktopItem c : children) {
								c.setContainer(id);
								Uri cUri = addDesktopItemNoNotify(c);

								// A child whose insert returns null is left out of the returned
								// list, and no error is raised.
								if (cUri != null) {
									uris.add(cUri);
								}
							}
						}
					}
				}
			}
		}

		// Notify now that all are added
		notifyFavoritesChanges();

		return uris;
	}

	/**
	 * Gets the current favorites
	 *
	 * @return the current favorites
	 */
	public static List<DesktopItem> getCurrentFavorites() {
		log.d("getCurrentFavorites(): ");

		Map<Long, DesktopFolder> folders = new HashMap<Long, DesktopFolder>();

		Context ctx = Util.getApplication();

		String containers = getHotSeatContainerIds(ctx);
		// Sorting by container ascending puts a folder row, held in a top-level container with a
		// lower value, ahead of rows whose container is that folder's id; a child read before its
		// folder would land in the top-level list instead.
		Cursor curFaves = ctx.getContentResolver().query(
				CONTENT_URI, null, "container NOT IN (" + containers + ")",
				null, "container ASC");

		try {
			// An empty cursor skips straight to the null return at the end; the finally block
			// still closes the cursor.
			if (curFaves.moveToFirst()) {
				List<DesktopItem> list = new ArrayList<DesktopItem>();

				int xId = curFaves.getColumnIndex("_id");
				int xContainer = curFaves.getColumnIndex("container");
				int xScreen = curFaves.getColumnIndex("screen");
				int xAppWidgetID = curFaves.getColumnIndex("appWidgetId");
				int xIntent = curFaves.getColumnIndex("intent");
				int xTitle = curFaves.getColumnIndex("title");
				int xItemType = curFaves.getColumnIndex("itemType");
				int xCellX = curFaves.getColumnIndex("cellX");
				int xCellY = curFaves.getColumnIndex("cellY");
				int xSpanX = curFaves.getColumnIndex("spanX");
				int xSpanY = curFaves.getColumnIndex("spanY");
				int xIconType = curFaves.getColumnIndex("iconType");
				int xIconPkg = curFaves.getColumnIndex("iconPackage");
				int xIconRec = curFaves.getColumnIndex("iconResource");
				int xIcon = curFaves.getColumnIndex("icon");
				int xURI = curFaves.getColumnIndex("uri");
				int xWP = curFaves.getColumnIndex("widgetPkgName");
				int xWC = curFaves.getColumnIndex("widgetClsName");

				do {
					int type = 0;
					ItemType iType = ItemType.APPLICATION;

					// Find the ItemType from the value, otherwise fall back to APPLICATION
					type = curFaves.getInt(xItemType);

					for (ItemType it : ItemType.values()) {
						if (it.getType() == type) {
							iType = it;
							break;
						}
					}

					DesktopItem values = null;

					if (iType.equals(ItemType.FOLDER)) {
						values = new DesktopFolder();
					} else {
						values = new DesktopItem();
					}

					// An item type code matching no ItemType value has already fallen back to
					// APPLICATION, so such a row always becomes a plain DesktopItem.
					values.setItemType(iType);
					values.setId(curFaves.getLong(xId));
					values.setContainer(curFaves.getInt(xContainer));
					values.setScreenPriority(curFaves.getInt(xScreen));
					values.setAppWidgetId(curFaves.getInt(xAppWidgetID));
					values.setIntent(curFaves.getString(xIntent));
					values.setTitle(curFaves.getString(xTitle));
					values.setCellX(curFaves.getInt(xCellX));
					values.setCellY(curFaves.getInt(xCellY));
					values.setSpanX(curFaves.getInt(xSpanX));
					values.setSpanY(curFaves.getInt(xSpanY));

					type = curFaves.getInt(xIconType);

					// If no IconType matches the stored code, setIconType is never called and the
					// item keeps its default icon type.
					for (IconType it : IconType.values()) {
						if (it.getType() == type) {
							values.setIconType(it);
							break;
						}
					}

					values.setIconPackage(curFaves.getString(xIconPkg));
					values.setIconResource(curFaves.getString(xIconRec));
					values.setIcon(curFaves.getBlob(xIcon));
					values.setUri(curFaves.getString(xURI));

					// Now need the ComponentName if it's a widget
					if (values.getItemType().equals(ItemType.APPWIDGET)) {
						String pkg = curFaves.getString(xWP);
						String cls = curFaves.getString(xWC);

						if (pkg != null && cls != null) {
							ComponentName cn = new ComponentName(pkg, cls);
							values.setAppWidgetProvider(cn);
						} else {
							log.w("getCurrentFavorites(): Unable return widget component; pkg or class is null - pkg[" + pkg
									+ "] class[" + cls + "]");

							// In a do-while, continue jumps to the moveToNext condition, so the
							// row is skipped, left out of both the list and any folder, and the
							// loop goes on.
							continue;
						}
					}

					log.d("getCurrentFavorites(): Current Favorite (title): " + values.getTitle());

					// Remember folders so their children can be attached to them
					if (values.getItemType().equals(ItemType.FOLDER)) {
						// A folder is registered before the containment check below, so a folder
						// inside another seen folder becomes that folder's child and can still
						// receive children of its own.
						folders.put(values.getId(), (DesktopFolder) values);
					}

					// See if it belongs to a parent folder
					if (folders.containsKey(values.getContainer())) {
						DesktopFolder f = folders.get(values.getContainer());
						f.addChild(values);
					} else {
						list.add(values);
					}
				} while (curFaves.moveToNext());

				log.d("getCurrentFavorites(): Returning " + list.size() + " favorites");

				return list;
			}
		} finally {
			curFaves.close();
		}

		log.d("getCurrentFavorites(): Returning no favorites");

		return null;
	}

	/**
	 * Retrieve launcher favorites.
	 *
	 * @return the cursor
	 */
	public static Cursor retrieveLauncherFavorites() {
		log.d("retrieveLauncherFavorites(): ");

		Context ctx = Util.getApplication();
		String containers = getHotSeatContainerIds(ctx);

		// Same query and ordering as getCurrentFavorites, but the raw cursor is returned, so the
		// caller owns it and must close it.
		Cursor curFaves = ctx.getContentResolver().query(
			CONTENT_URI, null, "container NOT IN (" + containers + ")",
			null, "container ASC");

		// The cursor will need to get closed after the processing of the items is complete
		return curFaves;
	}

	/**
	 * Get the ids of all containers in the hotseat
	 * @param ctx the context
	 * @return the comma separated container ids
	 */
	private static String getHotSeatContainerIds (Context ctx) {

		// Find the folders placed in the hotseat; the hotseat itself is always included
        Cursor cHotseat = ctx.getContentResolver().query(
			CONTENT_URI,
			new String[] {"_id"},
			"container = ?" + " AND " + "itemType = ?",
			new String[] {"-101", "2"},
			null);

		List<String> ids = new ArrayList<String>();
		// "-101" is always first, so the list is never empty and the NOT IN clause stays valid:
		// "-101" alone with no hotseat folders, or "-101,12,15" when folders 12 and 15 exist.
		ids.add("-101");

        // The query selects rows of item type "2" whose container is "-101", and each matching _id
        // is added as a further container to exclude.
        if (cHotseat.moveToFirst()) {
            int xId = cHotseat.getColumnIndex("_id");
            do {
            	ids.add(cHotseat.getString(xId));
            } while (cHotseat.moveToNext());
        }
        cHotseat.close();

        // The ids are joined with commas and no quotes, for direct use inside the NOT IN (...)
        // clauses built by the callers.
        StringBuffer sb = new StringBuffer();

        for (String s : ids) {
        	if (sb.length() > 0) {
        		sb.append(",");
        	}

        	sb.append(s);
        }

		log.d("getHotSeatContainerIds(): " + sb.toString());

        return sb.toString();
	}
}
