/*
 * Maps launcher desktop models to and from rows of the favorites provider, acquiring a fresh
 * ContentProviderClient per operation and turning RemoteException into LauncherFacadeException.
 * getDesktop reads rows into DesktopItem or DesktopFolder objects, then nests children under their
 * folders; setNewDesktop and addDesktopItemNoNotify go the other way through write, which numbers
 * ids and recurses into folder children. No writing method notifies observers, which hear of
 * changes only through notifyFavoritesChanges.
 */
package com.evdaro.internal.id;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.evdaro.internal.id.model.Desktop;
import com.evdaro.internal.id.model.DesktopFolder;
import com.evdaro.internal.id.model.DesktopItem;
import com.evdaro.internal.id.model.IconType;
import com.evdaro.internal.id.model.ItemType;
import com.evdaro.internal.id.model.LauncherInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OEM launcher library (no registry serves it): it answers as a device whose
 * launcher is the default one (com.android.launcher, a 4 x 4 home-screen grid) and works on that
 * launcher's favorites table ({@code content://com.android.launcher2.settings/favorites}, one row per
 * item, folder children with the folder's _id as container, any other row a desktop item whatever its
 * container, as the program's own favorites reader takes them). The desktop is what the table holds;
 * setting or restoring a desktop replaces the rows (ids numbered anew from 1), adding and deleting
 * work on single rows. Where the device has no such provider, the desktop is empty and changes are
 * dropped (empty list of item URIs, no URI for an added item).
 */
public class LauncherFacade {
	public static final int API_VERSION = 2;

	private static final Uri FAVORITES = Uri.parse("content://com.android.launcher2.settings/favorites");
	/**
	 * Column order matters: getDesktop reads values by position (9 itemType, 11 appWidgetProvider,
	 * 14 iconType), so inserting or reordering a name here shifts every index there.
	 */
	private static final String[] COLUMNS = {"_id", "title", "intent", "container", "screen", "cellX", "cellY",
			"spanX", "spanY", "itemType", "appWidgetId", "appWidgetProvider", "iconPackage", "iconResource", "iconType"};

	private final Context context;

	public LauncherFacade(Context context) {
		this.context = context;
	}

	public LauncherInfo getLauncherInfo() throws LauncherFacadeException {
		LauncherInfo info = new LauncherInfo(new ComponentName("com.android.launcher", "com.android.launcher2.Launcher"));
		info.setHomescreenRows(4);
		info.setHomescreenColumns(4);
		return info;
	}

	public Desktop getDesktop() throws LauncherFacadeException {
		Desktop desktop = new Desktop();
		List<DesktopItem> items = new ArrayList<DesktopItem>();
		List<DesktopItem> children = new ArrayList<DesktopItem>();
		// A missing provider gives a null client and so a null cursor, which skips the loop and
		// returns an empty desktop; try-with-resources closes only the non-null resources, cursor
		// before client.
		try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(FAVORITES);
				Cursor c = client == null ? null : client.query(FAVORITES, COLUMNS, null, null, null)) {
			while (c != null && c.moveToNext()) {
				DesktopItem item = c.getInt(9) == ItemType.FOLDER.getType() ? new DesktopFolder() : new DesktopItem();
				item.setId(c.getLong(0));
				item.setTitle(c.getString(1));
				item.setIntent(c.getString(2));
				item.setContainer(c.getLong(3));
				item.setScreenPriority(c.getInt(4));
				item.setCellX(c.getInt(5));
				item.setCellY(c.getInt(6));
				item.setSpanX(c.getInt(7));
				item.setSpanY(c.getInt(8));
				// An itemType code that matches no ItemType leaves the type unset here; the
				// iconType loop below works the same way.
				for (ItemType type : ItemType.values()) {
					if (type.getType() == c.getInt(9)) item.setItemType(type);
				}
				item.setAppWidgetId(c.getLong(10));
				item.setAppWidgetProvider(c.getString(11) == null ? null : ComponentName.unflattenFromString(c.getString(11)));
				item.setIconPackage(c.getString(12));
				item.setIconResource(c.getString(13));
				for (IconType type : IconType.values()) {
					if (type.getType() == c.getInt(14)) item.setIconType(type);
				}
				items.add(item);
			}
		} catch (RemoteException e) {
			throw new LauncherFacadeException(e);
		}
		// Attaches each row to the folder whose id equals its container, e.g. a folder with _id 3
		// takes every row with container 3; rows whose container names no folder stay top-level.
		for (DesktopItem child : items) {
			for (DesktopItem item : items) {
				if (item.getId() == child.getContainer() && item instanceof DesktopFolder) {
					((DesktopFolder) item).addChild(child);
					children.add(child);
				}
			}
		}
		// Removal waits until both loops finish because removing from items while iterating it
		// would throw ConcurrentModificationException.
		items.removeAll(children);
		desktop.setDesktopItems(items);
		return desktop;
	}

	public int getActiveHomeScreens() {
		return 0;
	}

	/**
	 * Same effect as setNewDesktop: the table is wiped and rewritten with ids from 1.
	 */
	public List<Uri> restoreDesktop(Desktop desktop) throws LauncherFacadeException {
		return setNewDesktop(desktop);
	}

	/**
	 * Takes the largest id among top-level items and their direct children, then writes after it,
	 * e.g. ids 1, 2, 5 and child 7 give the new item id 8. The returned URI is the first insert,
	 * the item itself rather than a child, or null without a provider.
	 */
	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) throws LauncherFacadeException {
		List<Uri> uris = new ArrayList<Uri>();
		long id = 0;
		for (DesktopItem item : getDesktop().getDesktopItems()) {
			id = Math.max(id, item.getId());
			if (item instanceof DesktopFolder && ((DesktopFolder) item).getChildren() != null) {
				for (DesktopItem child : ((DesktopFolder) item).getChildren()) id = Math.max(id, child.getId());
			}
		}
		write(desktopItem, id, uris);
		return uris.isEmpty() ? null : uris.get(0);
	}

	/**
	 * Deletes one row per id; children of a deleted folder keep their container value, so the next
	 * getDesktop lists them at top level. With no provider nothing is deleted and no error is
	 * raised.
	 */
	public void deleteDesktopItemsByIDNoNotify(long[] desktopItemID) throws LauncherFacadeException {
		try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(FAVORITES)) {
			for (int i = 0; client != null && i < desktopItemID.length; i++) {
				client.delete(FAVORITES, "_id=?", new String[] {String.valueOf(desktopItemID[i])});
			}
		} catch (RemoteException e) {
			throw new LauncherFacadeException(e);
		}
	}

	public void deleteWidgetsFromHostByID(int[] widgetIDs) throws LauncherFacadeException {
	}

	public void notifyFavoritesChanges() throws LauncherFacadeException {
		context.getContentResolver().notifyChange(FAVORITES, null);
	}

	/**
	 * Every existing row is deleted before anything is written, and ids restart at 1 whatever the
	 * items held, e.g. a folder with two children followed by one item gives ids 1, 2, 3, 4, with
	 * URIs in that order.
	 */
	public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException {
		List<Uri> uris = new ArrayList<Uri>();
		try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(FAVORITES)) {
			if (client == null) return uris;
			client.delete(FAVORITES, null, null);
		} catch (RemoteException e) {
			throw new LauncherFacadeException(e);
		}
		long id = 0;
		if (desktop.getDesktopItems() != null) {
			for (DesktopItem item : desktop.getDesktopItems()) id = write(item, id, uris);
		}
		return uris;
	}

	/** Writes the item (a folder with its children) with ids after lastId; answers the last id used. */
	private long write(DesktopItem item, long lastId, List<Uri> uris) throws LauncherFacadeException {
		// Each call acquires and closes its own client; with no provider it returns lastId
		// unchanged and writes neither the item nor its children.
		try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(FAVORITES)) {
			if (client == null) return lastId;
			// Overwrites the caller's item id, so the passed Desktop carries the stored ids
			// afterwards.
			item.setId(++lastId);
			ContentValues values = new ContentValues();
			values.put("_id", item.getId());
			values.put("title", item.getTitle());
			values.put("intent", item.getIntent());
			values.put("container", item.getContainer());
			values.put("screen", item.getScreenPriority());
			values.put("cellX", item.getCellX());
			values.put("cellY", item.getCellY());
			values.put("spanX", item.getSpanX());
			values.put("spanY", item.getSpanY());
			values.put("itemType", item.getItemType().getType());
			values.put("appWidgetId", item.getAppWidgetId());
			values.put("appWidgetProvider", item.getAppWidgetProvider() == null ? null : item.getAppWidgetProvider().flattenToString());
			values.put("iconPackage", item.getIconPackage());
			values.put("iconResource", item.getIconResource());
			values.put("iconType", item.getIconType() == null ? null : item.getIconType().getType());
			uris.add(client.insert(FAVORITES, values));
		} catch (RemoteException e) {
			throw new LauncherFacadeException(e);
		}
		// Children are written after the parent's client is closed, each with its container set to
		// the folder's new id so getDesktop reattaches them; lastId threads through the recursion
		// so nested folders keep numbering in order.
		if (item instanceof DesktopFolder && ((DesktopFolder) item).getChildren() != null) {
			long folderId = item.getId();
			for (DesktopItem child : ((DesktopFolder) item).getChildren()) {
				child.setContainer(folderId);
				lastId = write(child, lastId, uris);
			}
		}
		return lastId;
	}

}
