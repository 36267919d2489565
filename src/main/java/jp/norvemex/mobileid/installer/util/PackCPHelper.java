/*
 * Reads and changes pack records through the installer's content provider and the app's default
 * shared preferences. Pack rows from URI_PACKS are copied column by column into PackInfo objects,
 * either a single pack chosen by id or the list of switchable packs. Rows under
 * ContentProvider.URI tie app packages, titles and paths to packs, and are used to find parent
 * packs and to count matches. Every method is static and keeps no state apart from the logger.
 * Each method that runs a query closes its cursor in a finally block, even when reading the rows
 * throws.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

public class PackCPHelper {

	private static Logger log = Logger.getLogger(PackCPHelper.class);

	/**
	 * Retrieves details for a pack by calling to the pack content provider and forming
	 * a PackInfo based on the content provider response.
	 * Returns a single PackInfo record from the ContentProvider based on the pack id.
	 * @param context Context to use for call to ContentProvider
	 * @param id id of the pack to retrieve
	 * @return PackInfo, or null if no pack was found
	 */
	public static PackInfo loadPackDetails(Context context, String id) {
		PackInfo result = null;
		
		// These names must match the names passed to getColumnIndex below, because a column left
		// out of the projection gives an index of -1.
		String[] packIdProjection = new String[] { "_id",
											"id",
											"psiId",
											"author", 
											"name",
											"descr", 
											"verName", 
											"verCode", 
											"contEmail", 
											"contPhone", 
											"contUrl",
											"icon",
											"swIcon",
											"srcUrl",
											"isDefault", 
											"isLocked", 
											"extras",
											"updateAvailable",
											"packType",
											"isFailInstall" };
		String packIdSelection = "id=?";
		String packIdSelected = id;
		
		Cursor c = null;
		try {
			// The pack id is passed as a bound selection argument rather than joined into the
			// where clause. If no row matches, result stays null and the method returns null.
			c = context.getContentResolver().query(ContentProvider.URI_PACKS, packIdProjection, packIdSelection, new String[] { packIdSelected }, null );
			if (c.moveToFirst()) {
				result = new PackInfo();
				result.setDatabaseId(c.getInt(c.getColumnIndex("_id")));
				result.id = c.getString(c.getColumnIndex("id"));
				result.psiId = c.getString(c.getColumnIndex("psiId"));
				result.author = c.getString(c.getColumnIndex("author"));
				result.name = c.getString(c.getColumnIndex("name"));
				result.description = c.getString(c.getColumnIndex("descr"));
				result.version = c.getString(c.getColumnIndex("verName"));
				result.versionCode = c.getInt(c.getColumnIndex("verCode"));
				result.contactEmail = c.getString(c.getColumnIndex("contEmail"));
				result.contactPhone = c.getString(c.getColumnIndex("contPhone"));
				result.contactUrl = c.getString(c.getColumnIndex("contUrl"));
				result.srcUrl = c.getString(c.getColumnIndex("srcUrl"));
				// These flag columns count as true only when they hold exactly 1; any other value
				// gives false.
				result.setDefaultPack(c.getInt(c.getColumnIndex("isDefault")) == 1);
				result.setLocked(c.getInt(c.getColumnIndex("isLocked")) == 1);
				result.extras = c.getBlob(c.getColumnIndex("extras"));
				result.packType = ServicePack.PackType.parse(c.getString(c.getColumnIndex("packType")));
				result.setUpdateAvailable(c.getInt(c.getColumnIndex("updateAvailable")) == 1);
				boolean tmpBool = false;
				// This flag is inverted: an isFailInstall of 0 marks all content as available, and
				// 1 or any other value marks it as not available.
				if(c.getInt(c.getColumnIndex("isFailInstall")) == 0){
					tmpBool = true;
				}
				result.setAllContentAvailable(tmpBool);
				// This is called only after every field has been copied from the row.
				Util.setPackNamespacePrefix(result);	
			} else
				log.d("loadPackDetails(): Found NO results for id = " + id);
		} finally {
			if (c != null)
				c.close();
		}
		
		// A psi:// source URL carries the service interface id
		if (result!=null && result.srcUrl != null) {
			if (result.srcUrl.startsWith("psi://content/")) {
				result.psiId = result.srcUrl.substring("psi://content/".length());
			} 
		}
		return result;
	}
	
	/**
	 * Delete a pack from the database
	 * @param c
	 * @param packId
	 */
	public static void deletePackId(Context c, String packId) {
		// Any exception from the delete is caught and logged, so the caller cannot tell whether
		// the row was removed.
		try {
			String where = "id = ?";
			String[] args = { packId };
			c.getContentResolver().delete(ContentProvider.URI_PACKS, where, args);
			log.d("deletePackId(): PackId removed from " + ContentProvider.URI_PACKS + " = " + packId);
		} catch (Exception e) {
			log.i("deletePackId(): Error removing packId from " + ContentProvider.URI_PACKS + " = " + packId , e);
		}
	}	
	
	
	/**
	 * Returns an ArrayList of switchable packs installed on the device.
	 * @param context
	 * @return ArrayList
	 */
	public static ArrayList<PackInfo> loadSwitchablePackDetails(Context context) {
		final ArrayList<PackInfo> result = new ArrayList<PackInfo>();
		
		String[] packIdProjection = new String[] { "_id",
											"id", 
											"psiId",
											"author", 
											"name",
											"descr", 
											"verName", 
											"verCode", 
											"contEmail", 
											"contPhone", 
											"contUrl",
											"srcUrl",
											"isDefault", 
											"isLocked", 
											"extras",
											"packType",};
		// The four placeholders are bound to the four pack types in the next line, so every pack
		// whose type is not one of those four counts as switchable.
		String packIdSelection = "packType != ? and packType !=? and packType !=? and packType !=?";
		String[] packIdSelected = new String[] {ServicePack.PackType.CONTENTOVERLAY.get(), ServicePack.PackType.CONTENTONLY.get() ,ServicePack.PackType.CORE.get() , ServicePack.PackType.ENTERPRISE.get()};
		
		Cursor c = null;
		try {
			// Rows come back sorted by name, and the list keeps that order.
			c = context.getContentResolver().query(ContentProvider.URI_PACKS, packIdProjection, packIdSelection, packIdSelected, "name");
			if (c.moveToFirst()) {
				// Column indexes are looked up once, before the loop, and reused for every row.
				// packType is the one column still looked up inside the loop.
				final int databaseIdIdx = c.getColumnIndex("_id");
				final int idIdx = c.getColumnIndex("id");
				final int psiIdIdx = c.getColumnIndex("psiId");
				final int authorIdx = c.getColumnIndex("author");
				final int nameIdx = c.getColumnIndex("name");
				final int descriptionIdx = c.getColumnIndex("descr"); 
				final int versionIdx = c.getColumnIndex("verName"); 
				final int versionCodeIdx = c.getColumnIndex("verCode"); 
				final int contactEmailIdx = c.getColumnIndex("contEmail"); 
				final int contactPhoneIdx = c.getColumnIndex("contPhone");
				final int contactUrlIdx = c.getColumnIndex("contUrl");
				final int sourceUrlIdx = c.getColumnIndex("srcUrl");
				final int isDefaultIdx = c.getColumnIndex("isDefault"); 
				final int isLockedIdx = c.getColumnIndex("isLocked");
				final int extrasIdx = c.getColumnIndex("extras");
				
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row, which must be read before moveToNext is called.
				do {
					final PackInfo iter = new PackInfo();
					
					iter.setDatabaseId(c.getInt(databaseIdIdx));
					iter.id = c.getString(idIdx);
					iter.psiId = c.getString(psiIdIdx);
					iter.author = c.getString(authorIdx);
					iter.name = c.getString(nameIdx);
					iter.description = c.getString(descriptionIdx);
					iter.version = c.getString(versionIdx);
					iter.versionCode = c.getInt(versionCodeIdx);
					iter.contactEmail = c.getString(contactEmailIdx);
					iter.contactPhone = c.getString(contactPhoneIdx);
					iter.contactUrl = c.getString(contactUrlIdx);
					iter.srcUrl = c.getString(sourceUrlIdx);
					iter.setDefaultPack(c.getInt(isDefaultIdx) == 1);
					iter.setLocked(c.getInt(isLockedIdx) == 1);
					iter.extras = c.getBlob(extrasIdx);
					iter.packType = ServicePack.PackType.parse(c.getString(c.getColumnIndex("packType")));
					Util.setPackNamespacePrefix(iter);
					
					result.add(iter);
					
				} while (c.moveToNext());
			}			
		} finally {
			if (c != null)
				c.close();
		}
			
		// The list is empty when no row matches.
		return result;	
	}
	
	/**
	 * Method to clear the active pack information from shared preferences
	 * @param c
	 */
	public static void clearActivePackInfo(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Only the packId key is removed. commit writes the change synchronously before returning.
		prefs.edit().remove("packId").commit();		
	}
	
	/**
	 * Method to find the name of the packs that this app is a part of.
	 * @param c
	 * @param packageName
	 * @return String[]
	 */
	public static String[] getParentPacksForApp(Context c, String packageName) {
		// Get the parent packs 
		Cursor cursor = c.getContentResolver().query(ContentProvider.URI, new String[] { "packName" }, "package=?", new String[] { packageName }, "packName");
		try {
			// The array is sized to the row count, so each row fills exactly one slot. The names
			// come back ordered by packName, and a pack name that appears on several rows appears
			// that many times.
			String[] packNames = new String[ cursor.getCount() ];
			int idx = cursor.getColumnIndex( "packName" );
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					packNames[i++] = cursor.getString(idx);
				} while (cursor.moveToNext());
			}
			return packNames;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Returns true only when more than one row under URI has this exact title; a single match or
	 * no match gives false.
	 */
	public static boolean inMultiplePackNames(Context context, String title) {
		Cursor cursor = context.getContentResolver().query(ContentProvider.URI, new String[] { "packId" }, "title=?", new String[] { title }, "" );
		try {
			return (cursor.getCount() > 1);
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Matches rows on path instead of title and returns true only when two or more rows share that
	 * path.
	 */
	public static boolean bookmarksInMultiplePackNames(Context context, String path) {
		Cursor cursor = context.getContentResolver().query(ContentProvider.URI, new String[] { "packId" }, "path=?", new String[] { path }, "" );
		try {
			return (cursor.getCount() > 1);
		} finally {
			cursor.close();
		}
	}	
	
	/**
	 * Method to determine if the specified package is present in more than one service pack.
	 * @param context
	 * @param packageName
	 * @return boolean
	 */
	public static boolean appHasMultipleParents(Context context, String packageName) {
		// Returns true when two or more rows list this package, which means it belongs to more
		// than one pack; one row or none gives false.
		Cursor cursor = context.getContentResolver().query(ContentProvider.URI, new String[] { "_id" }, "package=?", new String[] { packageName }, null );
		try {
			return (cursor.getCount()>1);
		} finally {
			cursor.close();
		}
	}
	

}
