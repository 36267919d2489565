/*
 * Static helpers that read and write pack download and install state, mostly through the app's
 * content provider. Download rows under URI_DOWNLOADS are keyed by packId and carry a status
 * string. createDownloadsRecord starts a row at INITIATED, the update methods change its progress
 * and status, and the query methods rebuild ServicePack objects from rows picked by status or
 * default flag. Pack rows under URI_PACKS hold installed pack metadata and versions, and component
 * rows under URI hold component paths and versions. The rest reads the active pack from default
 * shared preferences, queries the database directly for core pack ids, and compares download sizes
 * with free internal storage.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.IDSQLOpenHelper;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * All members are static, and each method gets its ContentResolver either from its Context
 * argument or from Util.getApplication(), so no instance or set-up call is needed first.
 */
public class DownloadCPHelper {

	private static Logger log = Logger.getLogger(DownloadCPHelper.class);

	/**
	 * Replaces any download row for the pack's id with a fresh one at status INITIATED, 0 percent,
	 * unlocked, whose source is MTS or PSI depending on the pack's runtime class. The whole pack
	 * is serialized into installIntent so the ready-to-install queries can hand that string back
	 * later. If serialization throws IOException, the stack trace is printed and the row is still
	 * inserted.
	 */
	public static void createDownloadsRecord(final ServicePack pack, Context context) {		
		final String packID = pack.getId();
		final String title = pack.getTitle();
		final boolean isDefault = pack.isDefaultPack();

		// Starting from an empty string means a failed serialization still writes a non-null
		// installIntent instead of leaving the column out.
		String installIntent = "";
		try {
			installIntent = SerializeUtil.ObjectToString(pack);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ContentResolver cr = context.getContentResolver();

		// Deleting earlier rows for this packId first leaves the new insert as the only row this
		// method has written for the pack. The packId=? updates and single-row lookups elsewhere
		// in this class depend on that.
		cr.delete(ContentProvider.URI_DOWNLOADS, "packId=?", new String[] { packID });

		ContentValues cv = new ContentValues();
		cv.put("packId", packID);
		cv.put("title", title);
		// The details intent is stored as a string through toUri(0), so it keeps its NEW_TASK flag
		// and can be rebuilt with Intent.parseUri.
		final Intent detailsIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("sop://details?product=" + packID));
		detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cv.put("detailsIntent", detailsIntent.toUri(0));
		cv.put("installIntent", installIntent);
		cv.put("percentComplete", 0);
		// Booleans are stored as integers 1 and 0, and every reader in this class turns them back
		// with getInt(...) == 1.
		cv.put("isDefault", isDefault ? 1 : 0);
		cv.put("isLocked", 0);
		cv.put("status", "INITIATED");
		// The pack type is stored as the string from PackType.get(), and the readers here turn it
		// back with PackType.parse.
		cv.put("packType", pack.getPackType().get());

		// Any ServicePackMts instance, including a subclass, is recorded as MTS, and every other
		// ServicePack as PSI.
		if (pack instanceof ServicePackMts) {
			cv.put("source", "MTS");
		} else {
			cv.put("source", "PSI");
		}

		// The provider returns the new row's URI, and only its last path segment is logged.
		final Uri uri = cr.insert(ContentProvider.URI_DOWNLOADS, cv);

		log.i("createDownloadsRecord() uri:" + uri.getLastPathSegment() + " packID:" + packID);
		
	}

	/**
	 * Deletes every download row with this packId and logs the count. A pack with no rows gives a
	 * count of 0 and no error.
	 */
	public static void clearDownloadsForPack(Context context, String pack_id) {
		ContentResolver cr = context.getContentResolver();
		int cleared = cr.delete(ContentProvider.URI_DOWNLOADS,
				"packId=?",
				new String[] { pack_id });

		log.d( "clearDownloadsForPack(): removing pack = " + pack_id + " removed = " + cleared);
	}

	/**
	 * Writes the progress, file path and status DOWNLOADING to every row for the pack, whatever
	 * status the row had before. No row is created if none exists. Rows left below 100 percent in
	 * this state are the ones getDownloadingPacks returns.
	 */
	public static void updateDownloadsProgress(String packId, int percentDone, String filepath, Context context) {
		log.d( "updateDownloadsProgress:  status = DOWNLOADING");
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("percentComplete", percentDone);
		cv.put("filepath", filepath);
		cv.put("status", "DOWNLOADING");
		cr.update(ContentProvider.URI_DOWNLOADS, cv, "packId=?", new String[] { packId });
	}
	
	/**
	 * Sets any status string on the pack's download rows. An exception from the resolver is logged
	 * at warning level and not rethrown, so callers get no signal of failure.
	 */
	public static void updateDownloadStatus(Context context, String packId, String status) {
		try {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("status", status);

			final int updated = cr.update(ContentProvider.URI_DOWNLOADS, cv, "packId=?",
					new String[] { packId });

			log.d( "updateDownloadStatus(): Updated packId = " + packId + " to status = " + status + " update count = " + updated);

		} catch (Exception e) {
			log.w("updateDownloadStatus(): packId = " + packId + " to status = " + status, e);
			
		}

	}
	
	/**
	 * Writes to the packs table, which is keyed by the id column rather than packId, using the
	 * application context instead of a caller-supplied one.
	 */
	public static void setUpdateAvaiable(String packId, boolean available) {
		ContentResolver resolver = Util.getApplication().getContentResolver();
		
		ContentValues cv = new ContentValues();
		cv.put("updateAvailable", available);
		
		final int updated = resolver.update(ContentProvider.URI_PACKS, cv, "id=?", new String[] { packId } );

		if (log.isDebugLoggable()) {
			log.d( "setUpdateAvailable(): update row count = " + updated);
		}
		
	}
	
	/**
	 * Moves a default pack's download one step along INITIATED, STARTED, DOWNLOADING,
	 * READY_TO_INSTALL, INSTALLING, INSTALLED. Any other currentStatus, including null, INSTALLED
	 * or a failure state, returns false without touching the provider. Because the update also
	 * matches status=currentStatus and isDefault=1, it acts as a compare-and-set. For example,
	 * DOWNLOADING on a default row at DOWNLOADING becomes READY_TO_INSTALL and returns true, while
	 * a second call with DOWNLOADING then matches no row and returns false.
	 */
	public static boolean setDefaultPackNextStatus(Context context, String packId, String currentStatus) {
		String nextStatus;
		boolean ret = false;
		
		if ("INITIATED".equals(currentStatus)) {
			nextStatus = "STARTED";
		} else if ("STARTED".equals(currentStatus)) {
			nextStatus = "DOWNLOADING";
		} else if ("DOWNLOADING".equals(currentStatus)) {
			nextStatus = "READY_TO_INSTALL";
		} else if ("READY_TO_INSTALL".equals(currentStatus)) {
			nextStatus = "INSTALLING";
		} else if ("INSTALLING".equals(currentStatus)) {
			nextStatus = "INSTALLED";
		} else {
			return ret;
		}

		ContentValues cv = new ContentValues();
		cv.put("status", nextStatus);

		ContentResolver cr = context.getContentResolver();
		final int updated = cr.update(ContentProvider.URI_DOWNLOADS, cv, "packId=? AND status=? AND isDefault=1",
				new String[] { packId, currentStatus } );

		log.d( "setDefaultPackNextStatus(): update returned = " + updated + " for current status = " + currentStatus + " next status = " + nextStatus);
		
		// True when at least one row matched both the pack and the expected current status.
		ret = updated > 0 ? true : false;
		
		return ret;
	}
	
	// Query download status
	public static String queryDownloadStatus(Context context, String packId) {
		// Returns the status of the first matching download row, or null when the pack has no row.
		// The cursor is closed in the finally block on both paths.
		ContentResolver cr = context.getContentResolver();
		String[] projection = { "status" };
		Cursor cursor = cr.query(ContentProvider.URI_DOWNLOADS, projection, "packId = ?", new String[] { packId }, null);
		String status = null;
		try {
			if (cursor.moveToFirst()) {
				int status_idx = cursor.getColumnIndex("status");
				status = cursor.getString(status_idx);
				log.d("queryDownloadStatus status:" + status);
			} else {
				log.d("queryDownloadStatus status:" + null);
			}
		} finally {
			cursor.close();
		}
		return status;
	}

	/**
	 * Looks up a component by its MTS content id and returns a filled ComponentsRow only when the
	 * requested version is at most the stored version. It returns null when there is no row, when
	 * the stored version is older or cannot be parsed, or when the query throws, because
	 * exceptions are logged and swallowed. For example, a request for 1.2 against stored 1.2.0 is
	 * equal and gives a row, while a request for 1.10 against stored 1.9 gives null.
	 */
	public static ComponentsRow queryIsInstalled(String mtsContentId,String componentVersion) {
		ContentResolver resolver = Util.getApplication().getContentResolver();
		final String whereClause = "MTS_contentID = ?";
		Cursor cursor = null;
		ComponentsRow compRow = null;
		try {
			cursor = resolver.query(
					ContentProvider.URI,
					new String[] {
							"title", "package",
							"path",
							"componentVersion" },
					whereClause, new String[] { mtsContentId }, null);

			if (cursor.moveToFirst()) {
				String _componentVersion = cursor.getString(cursor
						.getColumnIndex("componentVersion"));
				// The argument order matters: the requested version comes first and the stored
				// version second, so true means the installed copy is at least as new.
				if (aLessThanEqualB(componentVersion,_componentVersion)) {
					compRow = new ComponentsRow();
					compRow.isInstalled = true;
					compRow.title = cursor.getString(cursor
							.getColumnIndex("title"));
					compRow.ComponentsPackage = cursor.getString(cursor
							.getColumnIndex("package"));
					compRow.path = cursor.getString(cursor
							.getColumnIndex("path"));
					compRow.componentVersion = cursor.getString(cursor
							.getColumnIndex("componentVersion"));
					// The content id is not in the projection, so it is copied from the argument.
					compRow.MTS_contentID = mtsContentId;
					log.d("queryIsInstalled true,same version:" + _componentVersion);
				} else {
					log.d("queryIsInstalled true,Need update. Existed version:" + _componentVersion);
				}
			} else {
				log.d("queryIsInstalled false contentId:" + mtsContentId);
			}
		} catch (Exception e) {
			log.w("queryIsInstalled()", e);
		} finally {
			if (cursor != null) { cursor.close(); }
		}
		return compRow;
	}
	
	/**
	 * Returns the first component row of the pack whose itemType is 4, or null when there is none
	 * or the query throws. type and isInstalled are set directly because a matching row is taken
	 * to mean an installed component.
	 */
	public static ComponentsRow getLayoutComponent(String packId) {
				
		if (log.isDebugLoggable()) {
			log.d("getLayoutComponent(): packId: " + packId);
		}
		
        ComponentsRow component = null;
      
        Cursor cursor = null;
        
        try {
        	
            String[] projection = new String[] { "title", 
            									 "package",
            									 "path",
            									 "componentVersion",
            									 "MTS_contentID" };

            // item type 4 is the layout component
            String where = "packId = ? and itemType = 4";
            String wheres[] = new String[] { packId };
            
            cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI,
                                                                      projection,
                                                                      where,
                                                                      wheres,
                                                                      null);
            
            // Only the first matching row is read, and any further rows are ignored.
            if ((cursor != null) && (cursor.moveToFirst())) {
            	component = new ComponentsRow();
            	
            	component.type = 4;
            	component.isInstalled = true;
            	component.title = cursor.getString(cursor.getColumnIndex("title"));
            	component.ComponentsPackage = cursor.getString(cursor.getColumnIndex("package"));
            	component.path = cursor.getString(cursor.getColumnIndex("path"));
            	component.componentVersion = cursor.getString(cursor.getColumnIndex("componentVersion"));
            	component.MTS_contentID = cursor.getString(cursor.getColumnIndex("MTS_contentID"));
            }
            
        } catch (Exception e) {
            log.w("queryInstalled()", e);
            
        } finally {
            
        	if (cursor != null) {
                cursor.close();
            }
        	
        }
        
        if (log.isVerboseLoggable()) {
        	if (component == null) {
        		log.v("getLayoutComponent(): Component null; no component found.");
        	} else {
        		log.v("getLayoutComponent(): Returning component: " + component.toString());
        	}
        }
        
        return component;
    }
	
	/**
	 * Check if version a is less than or equal to version b
	 * 
	 * @param a 
	 * @param b
	 * @return true if a is less than or equal to b, false otherwise
	 */
	private static boolean aLessThanEqualB(String a, String b) {
		// Each version is split on dots and compared numerically part by part, and the first
		// differing part decides. A missing part counts as 0, so 1.2 equals 1.2.0. Comparison is
		// by number, not text, so 2.10 against 2.9 compares 10 with 9 and gives false. A null
		// argument, or any part that Long.parseLong rejects, gives false.
		if (a == null || b == null)
			return false;
		boolean ret = false;
		try {
			String[] ap = a.split("\\.");
			String[] bp = b.split("\\.");
			int n = Math.max(ap.length, bp.length);
			// Starting at true makes equal versions, where the loop ends without a break, return
			// true.
			ret = true;
			for (int i = 0; i < n; i++) {
				long ai = i < ap.length ? Long.parseLong(ap[i].trim()) : 0;
				long bi = i < bp.length ? Long.parseLong(bp[i].trim()) : 0;
				if (ai != bi) {
					ret = ai < bi;
					break;
				}
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Briefly gets the current active pack and returns its important details
	 * @param context the context of the app requesting the information
	 * @return PackInfo object representing the key information for the active pack
	 	*/
	public static PackInfo getActivePackInfo(Context context) { 

		// Builds the active pack only from default shared preferences, and the presence of the
		// packId key alone decides whether a PackInfo or null comes back. Keys that are absent
		// fall back to null strings, versionCode -1, activationTime 0 and false for the booleans.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String packId = prefs.getString("packId", null); 
		
		if(packId != null){
			PackInfo activePack = new PackInfo();        	
			activePack.id = packId; 
			activePack.name = prefs.getString("packName", null);
			activePack.version = prefs.getString("packVersion", null);
			activePack.versionCode = prefs.getInt("packVersionCode", -1);
			activePack.psiId = prefs.getString("packPsiId", null); 
			activePack.activationTime = prefs.getLong("activationTime", 0);
			
			activePack.newInstall = prefs.getBoolean("isNewInstall", false); 
			
			activePack.setDefaultPack(prefs.getBoolean("isDefault", false));
			activePack.setLocked(prefs.getBoolean("isLocked", false)); 
			
			return activePack;
		}
		else {
			return null;
		}
		
		
	}

	/**
	 * Returns every pack row sorted by name, one PackInfo each, and each is passed through
	 * Util.setPackNamespacePrefix before it is added. No rows gives an empty list. Exceptions from
	 * the query propagate, and the cursor is still closed in finally.
	 */
	public static ArrayList<PackInfo> loadAllPackDetails( Context context)
	{

		ArrayList<PackInfo> servicePacks = new ArrayList<PackInfo>();
		final String[] projection =  new String[] {"_id", "id", "psiId", "author", "name",
				"descr", "verName", "verCode", "contEmail",
				"contPhone", "contUrl", "srcUrl", "isDefault", "isLocked", 
				"extras", "packType"};

		// The selection is _id > 0 rather than null, so rows with a zero or negative _id are left
		// out.
		String query = "_id > 0";
		Cursor cursor = null;

		//sorted by name
		try {
			cursor = context.getContentResolver().query(ContentProvider.URI_PACKS, projection,  query, null, "name");
			if (cursor.moveToFirst()) {

				// Column indexes are looked up once before the loop. packType is the only column
				// looked up again on each row.
				int databaseId_idx 		= cursor.getColumnIndex("_id");
				int id_idx 				= cursor.getColumnIndex("id");
				int psiid_idx 			= cursor.getColumnIndex("psiId");
				int author_idx 			= cursor.getColumnIndex("author");
				int name_idx 			= cursor.getColumnIndex("name");
				int description_idx 	= cursor.getColumnIndex("descr");
				int version_idx 		= cursor.getColumnIndex("verName");
				int versionCode_idx 	= cursor.getColumnIndex("verCode");
				int contactEmail_idx 	= cursor.getColumnIndex("contEmail");
				int contactPhone_idx 	= cursor.getColumnIndex("contPhone");
				int contactUrl_idx 		= cursor.getColumnIndex("contUrl");
				int srcUrl_idx 			= cursor.getColumnIndex("srcUrl");
				int default_idx 		= cursor.getColumnIndex("isDefault");
				int locked_idx 			= cursor.getColumnIndex("isLocked");
				int extras_idx 			= cursor.getColumnIndex("extras");

				do {
					PackInfo servicePack = new PackInfo();

					servicePack.setDatabaseId(cursor.getInt(databaseId_idx));
					servicePack.id = cursor.getString(id_idx);
					servicePack.psiId = cursor.getString(psiid_idx);
					servicePack.author = cursor.getString(author_idx);  

					servicePack.name = cursor.getString(name_idx);  
					servicePack.description = cursor.getString(description_idx);  
					servicePack.version = cursor.getString(version_idx);
					servicePack.versionCode = cursor.getInt(versionCode_idx);
					servicePack.contactEmail = cursor.getString(contactEmail_idx);  
					servicePack.contactPhone = cursor.getString(contactPhone_idx);  
					servicePack.contactUrl = cursor.getString(contactUrl_idx);  
					servicePack.srcUrl = cursor.getString(srcUrl_idx); 
					servicePack.setDefaultPack(cursor.getInt(default_idx) == 1);	
					servicePack.setLocked(cursor.getInt(locked_idx) ==1 );
					// Extras are copied as a raw blob, with no decoding here.
					servicePack.extras = cursor.getBlob(extras_idx);  

					servicePack.packType = ServicePack.PackType.parse(cursor.getString(cursor.getColumnIndex("packType")));

					Util.setPackNamespacePrefix(servicePack);
					servicePacks.add(servicePack);

				} while (cursor.moveToNext());
			}


		} finally {
			if (cursor != null){
				cursor.close();
			}
		}

		return servicePacks;
	}

	
	/**
	 * Returns every download row at READY_TO_INSTALL with a non-null installIntent as a plain
	 * ServicePack. Each pack holds its id, title, flags and the serialized installIntent string
	 * written by createDownloadsRecord. Source, file path and percent are not read. No match gives
	 * a zero-length array.
	 */
	public static ServicePack[] getReadyToInstallPacks(Context context) {

		String selection = "installIntent NOT NULL AND status = ?";
		String[] selectionArgs = new String[] {"READY_TO_INSTALL"};
		String[] projection = { "packId", "title", "installIntent",
				"isDefault", "isLocked" };

		log.d("getReadyToInstallPacks(): selection = " + selection);
		
		final Cursor cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

		ServicePack[] servicePacks;

		try {
			// The array is sized from getCount and filled by walking the same cursor, so every
			// slot is filled exactly once.
			servicePacks = new ServicePack[cursor.getCount()];
			log.d("getReadyToInstallPacks(): found " + cursor.getCount() + " packs ready to install.");
			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("packId");
				int title_idx = cursor.getColumnIndex("title");
				int intent_idx = cursor.getColumnIndex("installIntent");
				int default_idx = cursor.getColumnIndex("isDefault");
				int locked_idx = cursor.getColumnIndex("isLocked");
				int i = 0;
				do {
					ServicePack pack = new ServicePack();
					pack.setId(cursor.getString(packID_idx));
					pack.setTitle(cursor.getString(title_idx));
					pack.installIntent = cursor.getString(intent_idx);
					pack.setDefaultPack(cursor.getInt(default_idx) == 1);
					pack.setLocked(cursor.getInt(locked_idx) == 1);
					servicePacks[i++] = pack;
					log.d("getReadyToInstallPacks(): adding pack - " + pack.toString());
				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();
		}
		return servicePacks;
	}

	/**
	 * Same as getReadyToInstallPacks, except the selection also requires isDefault to match 1,
	 * passed as a string argument.
	 */
	public static ServicePack[] getReadyToInstallDefaultPacks(Context context) {

		String selection = "installIntent NOT NULL AND status = ? AND isDefault =? ";
		String[] selectionArgs = new String[] {"READY_TO_INSTALL", "1"};
		String[] projection = { "packId", "title", "installIntent",
				"isDefault", "isLocked" };

		log.d("getReadyToInstallDefaultPacks(): selection = " + selection);
		
		final Cursor cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

		ServicePack[] servicePacks;

		try {
			servicePacks = new ServicePack[cursor.getCount()];
			log.d("getReadyToInstallDefaultPacks(): found " + cursor.getCount() + " packs ready to install.");
			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("packId");
				int title_idx = cursor.getColumnIndex("title");
				int intent_idx = cursor.getColumnIndex("installIntent");
				int default_idx = cursor.getColumnIndex("isDefault");
				int locked_idx = cursor.getColumnIndex("isLocked");
				int i = 0;
				do {
					ServicePack pack = new ServicePack();
					pack.setId(cursor.getString(packID_idx));
					pack.setTitle(cursor.getString(title_idx));
					pack.installIntent = cursor.getString(intent_idx);
					pack.setDefaultPack(cursor.getInt(default_idx) == 1);
					pack.setLocked(cursor.getInt(locked_idx) == 1);
					servicePacks[i++] = pack;
					log.d("getReadyToInstallPacks(): adding pack - " + pack.toString());
				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();
		}
		return servicePacks;
	}
	
	/**
	 * Queries the database directly through the IDSQLOpenHelper singleton instead of the provider.
	 * It collects ids from both the packs table and the downloads table where the pack type is
	 * CORE. UNION removes duplicates, so a core pack that is both installed and downloading
	 * appears once. Both parts alias their column as id so one getColumnIndex call serves every
	 * row.
	 */
	public static String[] getCorePackIDs() { 
		SQLiteDatabase db = IDSQLOpenHelper.getInstance(Util.getApplication()).getWritableDatabase();
		// get values
		String sql = "select id as id  from packs where packType ='" + ServicePack.PackType.CORE.get() + "'"
				+ " union "   
				+ "select packId as id from downloads where packType = '" + ServicePack.PackType.CORE.get() + "'";
		
		Cursor cursor = db.rawQuery(sql, null);

		log.d("getCorePackIDs(): selection = " + sql);

		String[] pack_ids;

		try {
			// The array length equals the number of distinct ids, and zero gives an empty array.
			pack_ids = new String[cursor.getCount()];
			
			log.d("getCorePackIDs(): found " + cursor.getCount() + " core packs.");
			
			if (cursor.moveToFirst()) {
				int pack_id_idx = cursor.getColumnIndex("id");
				int i = 0;
				do { 
					pack_ids[i++] = cursor.getString(pack_id_idx);
					log.d("getCorePackIDs(): adding pack_id - " + cursor.getString(pack_id_idx));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return pack_ids;
	}
	
	/**
	 * Picks rows still at DOWNLOADING below 100 percent, so a row that reached 100 without a
	 * status change is left out. Unlike the ready-to-install queries, each pack carries its file
	 * path and download percent.
	 */
	public static ServicePack[] getDownloadingPacks(Context context) {

		String selection = "percentComplete < 100 AND status=?";
		String[] selectionArgs = new String[] { "DOWNLOADING" };
		String[] projection = { "packId", "title", "filepath",
				"installIntent", "percentComplete", "isDefault", "isLocked" };

		final Cursor cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection,
				selectionArgs, null);

		ServicePack[] servicePacks;

		try {
			servicePacks = new ServicePack[cursor.getCount()];
			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("packId");
				int title_idx = cursor.getColumnIndex("title");
				int filepath_idx = cursor.getColumnIndex("filepath");
				int intent_idx = cursor.getColumnIndex("installIntent");
				int percent_idx = cursor.getColumnIndex("percentComplete");
				int default_idx = cursor.getColumnIndex("isDefault");
				int locked_idx = cursor.getColumnIndex("isLocked");
				int i = 0;
				do {
					ServicePack pack = new ServicePack();
					pack.setId(cursor.getString(packID_idx));
					pack.setTitle(cursor.getString(title_idx));
					pack.setDownloadFilePath(cursor.getString(filepath_idx));
					pack.installIntent = cursor.getString(intent_idx);
					pack.downloadPercent = cursor.getInt(percent_idx);
					pack.setDefaultPack(cursor.getInt(default_idx) == 1);
					pack.setLocked(cursor.getInt(locked_idx) == 1);
					servicePacks[i++] = pack;
				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();
		}
		return servicePacks;
	}
	
	/**
	 * Gathers download rows in eleven statuses, namely the three in-progress states and eight
	 * FAILED or UNAVAILABLE states, leaving out READY_TO_INSTALL, INSTALLING and INSTALLED. Rows
	 * are not filtered by source, and each one becomes a ServicePackMts holding status, source and
	 * pack type. It returns null only when the query returns null, and an empty array when nothing
	 * matches.
	 */
	public static ServicePackMts[] getMtsDownloadingPacks(Context context) {
		ServicePackMts[] arrayPacks = null;

		// Each placeholder pairs by position with the selectionArgs entry of the same index, so
		// adding or removing a status needs both lists changed together.
		String selection = "status =? or " 
		+ "status=? or " 
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=? or "
		+ "status=?  ";
		String[] selectionArgs = new String[] {
				"INITIATED",
				"STARTED",
				"DOWNLOADING",
				"FAILED_SECURITY",
				"UNAVAILABLE",
				"FAILED_PREP",
				"FAILED_NETWORK",
				"FAILED_SERVER",
				"FAILED_DEVICE",
				"FAILED_FILE", 
				"FAILED_INSTALL"	};
		String[] projection = { "packId", "title", "filepath",
				"installIntent", "percentComplete", "isDefault", "isLocked",
				"status", "source", "packType"  };

		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

			if (cursor != null) {
				ServicePackMts[] servicePackArray = new ServicePackMts[ cursor.getCount() ];
				if (cursor.moveToFirst()) {
					int packID_idx = cursor.getColumnIndex("packId");
					int title_idx = cursor.getColumnIndex("title");
					int filepath_idx = cursor.getColumnIndex("filepath");
					int intent_idx = cursor.getColumnIndex("installIntent");
					int percent_idx = cursor.getColumnIndex("percentComplete");
					int default_idx = cursor.getColumnIndex("isDefault");
					int locked_idx = cursor.getColumnIndex("isLocked");
					int status_idx = cursor.getColumnIndex("status");
					int source_idx = cursor.getColumnIndex("source");
					int packType_idx = cursor.getColumnIndex("packType");

					int i = 0;
					do {
						ServicePackMts pack = new ServicePackMts();
						pack.setId(cursor.getString(packID_idx));
						pack.setTitle(cursor.getString(title_idx));
						pack.setDownloadFilePath(cursor.getString(filepath_idx));
						pack.installIntent = cursor.getString(intent_idx);
						int perCent = cursor.getInt(percent_idx);
						pack.downloadPercent = perCent;
						pack.setDefaultPack(cursor.getInt(default_idx) == 1);
						pack.setLocked(cursor.getInt(locked_idx) == 1);
						pack.setStatus(cursor.getString(status_idx));
						pack.setSource(cursor.getString(source_idx));
						pack.setPackType(ServicePack.PackType.parse(cursor.getString(packType_idx)));

						servicePackArray[i++] = pack;
						} while (cursor.moveToNext());
				}
				arrayPacks = servicePackArray;
			}

		} finally {
			if (cursor != null) { cursor.close(); }
		}
		return arrayPacks;
	}
	
	/**
	 * Returns the id of the first pack row with isDefault 1, or null when none exists or the query
	 * returns null. Only the id column of the projection is read.
	 */
	public static String getDefaultPackId() {
		Cursor cursor = null;
		String packId = null;
		
		if (log.isDebugLoggable()) {
			log.d("getDefaultPackId(): ");
		}
						// isDefault signifies the Default Pack
		cursor = Util.getApplication().getContentResolver().query(
				ContentProvider.URI_PACKS, new String[] { "id",
						"verName", "name",
						"packType", "isDefault" },
				"isDefault = ? ", 
				new String[] { Integer.toString(1) }, 
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("id");
				packId = cursor.getString(packID_idx);
			}
			cursor.close();
		}
		
		if (log.isDebugLoggable()) {
			log.d("getDefaultPackId(): Default Pack ID is " + packId);
		}

		return packId;
	}
	
	/**
	 * Asks for the core pack's version alongside MAX(coreSaveDate). If the provider runs this on
	 * SQLite, the aggregate yields one row whose bare columns come from the core pack with the
	 * latest save date. With no core packs that row holds nulls, so the result is null as well.
	 */
	public static String getCorePackVersion() {
		Cursor cursor = null;
		String version = null;
		
		if (log.isDebugLoggable()) {
			log.d("getCorePackVersion(): ");
		}
		
		cursor = Util.getApplication().getContentResolver().query(
				ContentProvider.URI_PACKS, new String[] { "id",
						"verName", "MAX(coreSaveDate)" },
				"packType = ? ", 
				new String[] { ServicePack.PackType.CORE.get() }, 
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packVersion_idx = cursor.getColumnIndex("verName");
				version = cursor.getString(packVersion_idx);
			}
			cursor.close();
		}
		
		if (log.isDebugLoggable()) {
			log.d("getCorePackVersion(): Core Pack Version is " + version);
		}
		
		return version;
	}
	
	/**
	 * Returns the verName of the pack with this id, or null when no such row exists or the query
	 * returns null.
	 */
	public static String getPackVersion(String pack_id) {
		Cursor cursor = null;
		String version = null;
		
		if (log.isDebugLoggable()) {
			log.d("getPackVersion(): ");
		}
		
		cursor = Util.getApplication().getContentResolver().query(
				ContentProvider.URI_PACKS, new String[] { "verName" },
				"id = ? ", 
				new String[] { pack_id }, 
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packVersion_idx = cursor.getColumnIndex("verName");
				version = cursor.getString(packVersion_idx);
			}
			cursor.close();
		}
		
		if (log.isDebugLoggable()) {
			log.d("getPackVersion(): Core Pack Version is " + version);
		}
		
		return version;
	}
	
	/**
	 * Same lookup as getDefaultPackId, but returns the verName of the first default pack row.
	 */
	public static String getDefaultPackVersion() {
		Cursor cursor = null;
		String version = null;
		
		if (log.isDebugLoggable()) {
			log.d("getDefaultPackVersion(): ");
		}
						// isDefault signifies the Default Pack
		cursor = Util.getApplication().getContentResolver().query(
				ContentProvider.URI_PACKS, new String[] { "id",
						"verName" },
				"isDefault = ? ", 
				new String[] { Integer.toString(1) }, 
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packVersion_idx = cursor.getColumnIndex("verName");
				version = cursor.getString(packVersion_idx);
			}
			cursor.close();
		}
		
		if (log.isDebugLoggable()) {
			log.d("getDefaultPackVersion(): Default Pack Version is " + version);
		}
		
		return version;
	}

	/**
	 * Uses the same MAX(coreSaveDate) query shape as getCorePackVersion but returns the id, so
	 * both methods describe the same pack when run against the same data.
	 */
	public static String getCorePackId() {
		Cursor cursor = null;
		String packId = null;
		
		if (log.isDebugLoggable()) {
			log.d("getCorePackId(): ");
		}
		
		cursor = Util.getApplication()
				.getContentResolver()
				.query(ContentProvider.URI_PACKS,
						new String[] { "id",
								"verName",
								"verCode",
								"MAX(coreSaveDate)" },
						"packType = ? ",
						new String[] { ServicePack.PackType.CORE.get() },
						null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("id");
				packId = cursor.getString(packID_idx);
			}
			cursor.close();
		}

		if (log.isDebugLoggable()) {
			log.d("getCorePackId(): Core Pack ID is " + packId);
		}

		return packId;
	}

	/**
	 * Returns the path of every component row belonging to the pack, in provider order. A pack
	 * with no components gives a zero-length array.
	 */
	public static String[] getPackContentPaths(String packId) {
		Cursor cursor = null;
		String[] paths = null;

		if (log.isDebugLoggable()) {
			log.d("getPackContentPaths(): ");
		}

		cursor = Util.getApplication()
				.getContentResolver()
				.query(ContentProvider.URI,
						new String[] { "path" },
						"packId = ? ",
						new String[] { packId },
						null);

		paths = new String[cursor.getCount()];

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int packPath_idx = cursor.getColumnIndex("path");
				
				// The loop is bounded by the row count taken from the same cursor, so each
				// moveToNext stays within the result set.
				for (int i = 0; i < paths.length; i++) {
					paths[i] = cursor.getString(packPath_idx);
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		if (log.isDebugLoggable()) {
			log.d("getPackContentPaths(): Paths length is " + paths.length);
		}

		return paths;

	}

	/**
	 * Returns the first download row marked default, whatever its status, with status and source
	 * filled in, or null when there is none. The selection is a literal with no arguments.
	 */
	public static ServicePack getDownloadingDefaultPack(Context context) {
		String selection = "isDefault = 1" ;
		String[] selectionArgs = null;
		
		String[] projection = { 
				"packId", 
				"title", 
				"installIntent",
				"isDefault", 
				"isLocked",
				"status", 
				"source" };

		Cursor cursor = null;
		ServicePack pack = null;

		try {
			cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("packId");
				int title_idx = cursor.getColumnIndex("title");
				int intent_idx = cursor.getColumnIndex("installIntent");
				int default_idx = cursor.getColumnIndex("isDefault");
				int locked_idx = cursor.getColumnIndex("isLocked");
				int status_idx = cursor.getColumnIndex("status");
				int source_idx = cursor.getColumnIndex("source");

				pack = new ServicePack();
				pack.setId(cursor.getString(packID_idx));
				pack.setTitle(cursor.getString(title_idx));
				pack.installIntent = cursor.getString(intent_idx);
				pack.setDefaultPack(cursor.getInt(default_idx) == 1);
				pack.setLocked(cursor.getInt(locked_idx) == 1);
				pack.setStatus(cursor.getString(status_idx));
				pack.setSource(cursor.getString(source_idx));

			} 
			
			// 3 is the debug log level
			if (log.isLoggable(Log.DEBUG)) {
				if (cursor.getCount() > 0) {
					log.d( "hasDefaultPackToInstall(): retrieved = " + cursor.getCount() + " packId = " + pack.getId() + " status = " + pack.getStatus());
				} else {
					log.d( "hasDefaultPackToInstall(): retrieved = " + cursor.getCount());
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		
		return pack;
	}
	
	/**
	 * Returns the first download row for the pack with status and source, or null when the pack
	 * has none. File path, percent and pack type are not read.
	 */
	public static ServicePack retrieveDownload(Context context, String packId) {
		String selection = "packId=?" ;
		String[] selectionArgs = new String[] { packId };
		
		String[] projection = { 
				"packId", 
				"title", 
				"installIntent",
				"isDefault", 
				"isLocked",
				"status", 
				"source" };

		Cursor cursor = null;
		ServicePack pack = null;

		try {
			cursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

			if (cursor.moveToFirst()) {
				int packID_idx = cursor.getColumnIndex("packId");
				int title_idx = cursor.getColumnIndex("title");
				int intent_idx = cursor.getColumnIndex("installIntent");
				int default_idx = cursor.getColumnIndex("isDefault");
				int locked_idx = cursor.getColumnIndex("isLocked");
				int status_idx = cursor.getColumnIndex("status");
				int source_idx = cursor.getColumnIndex("source");

				pack = new ServicePack();
				pack.setId(cursor.getString(packID_idx));
				pack.setTitle(cursor.getString(title_idx));
				pack.installIntent = cursor.getString(intent_idx);
				pack.setDefaultPack(cursor.getInt(default_idx) == 1);
				pack.setLocked(cursor.getInt(locked_idx) == 1);
				pack.setStatus(cursor.getString(status_idx));
				pack.setSource(cursor.getString(source_idx));

			} 
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		
		return pack;
	}

	/**
	 * StatFs.getAvailableBytes needs API level 18 or later. Bytes are divided by 1,048,576 and
	 * truncated, so 2,500,000,000 free bytes gives 2384.
	 */
	public static long getAvailableInternalMemorySize() {
	    // Measures the file system holding Environment.getDataDirectory(), not external storage.
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    // Despite the variable name, this holds bytes available to the app, not a block count.
	    long availableBlocks = stat.getAvailableBytes();
	    return availableBlocks / (1024 * 1024);
	}

	/**
	 * 
	 * Check if system has enough space for Pack.
	 * @param downloadFileList files to be downloaded from an MTS server
	 * @param pack
	 * @return true: enough space available, false: not enough space available.
	 */
	public static boolean isSpaceEnoughForPackDownloading(List<DownloadRequest> downloadFileList, ServicePackMts pack ) {

		// Space is enough only when free internal megabytes are strictly greater than
		// spaceRequiredMultiplier times the rounded download size plus minimumSpaceRequiredMb,
		// both read from ConfigItems on each call. For example, with a multiplier of 2, a minimum
		// of 50 and a 15 MB download, 80 MB is required. 80 free then returns false and 81 returns
		// true. The pack argument is used only in the log.
		long totalDownloadFileSize = 0;

		// Sizes are summed in a long so that many large files do not overflow an int total.
		for (DownloadRequest item : downloadFileList) {
			totalDownloadFileSize += item.getSize();
		}

		// The size is rounded up to whole units of 1,048,576 bytes. For example 15,728,640
		// bytes gives 15, and 2,000,000 bytes gives 2. An empty list gives 0, so only the
		// configured minimum applies.
		totalDownloadFileSize = (totalDownloadFileSize + (1024 * 1024) - 1) / (1024 * 1024);

		// 3 is the debug log level
		if (log.isLoggable(Log.DEBUG)) {
			log.d( "isSpaceEnough() totalDownloadFileSize == " + totalDownloadFileSize + "MB");
			// The required figure logged here is computed the same way as in the final comparison,
			// so the two can be checked against each other.
			log.d( "The total space required for pack id: " + pack.getId() + " downloading is " + (ConfigItems.getValueAsInt("spaceRequiredMultiplier") * totalDownloadFileSize + ConfigItems.getValueAsInt("minimumSpaceRequiredMb")) + "MB");
		}

		// size is in Mbytes
		long availableInternalSpace = getAvailableInternalMemorySize();

		// if availableInternalSpace enough for download plus install then download else return false
		return ((availableInternalSpace) > ConfigItems.getValueAsInt("spaceRequiredMultiplier") * totalDownloadFileSize + ConfigItems.getValueAsInt("minimumSpaceRequiredMb")) ? true : false;
	}

}
