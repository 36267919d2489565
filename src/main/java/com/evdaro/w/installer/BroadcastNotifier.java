package com.evdaro.w.installer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.evdaro.id.logger.Logger;

/**
 * Provides broadcast notification for pack installation/removal events
 */
public class BroadcastNotifier {
	/**
	 * Intent action channel for pack installed events
	 */
	public static final String ACTION_PACK_INSTALLED = "com.evdaro.action.PACK_INSTALLED";
	
	/**
	 * Intent action channel for pack removed events
	 */
	public static final String ACTION_PACK_REMOVED = "com.evdaro.action.PACK_REMOVED";
	
	/**
	 * Intent action channel for pack activated events
	 */
	public static final String ACTION_PACK_ACTIVATED = "com.evdaro.action.PACK_ACTIVATED";
	
	/**
	 * Extras key for version number
	 */
	public static final String EXTRA_PACK_VERSION = "com.evdaro.extra.PACK_VERSION";
	
	/**
	 * Extras key for pack ID
	 */
	public static final String EXTRA_PACK_ID = "com.evdaro.extra.PACK_ID";

	/**
	 * Extras key for PSI pack ID
	 */
	public static final String EXTRA_PSI_PACK_ID = "com.evdaro.extra.PSI_PACK_ID";
	
	/**
	 * Extras key for list of all installed pack IDs
	 */
	public static final String EXTRA_INSTALLED_PACK_IDS = "com.evdaro.extra.INSTALLED_PACK_IDS";

	/**
	 * Extras key for list of all installed PSI pack IDs
	 */
	public static final String EXTRA_INSTALLED_PSI_PACK_IDS = "com.evdaro.extra.INSTALLED_PSI_PACK_IDS";

	/**
	 * Extras key for list of all installed pack versions
	 */
	public static final String EXTRA_INSTALLED_PACK_VERSIONS = "com.evdaro.extra.INSTALLED_PACK_VERSIONS";
	

	/**
	 * Packs audit intent action.
	 */
	public static final String ACTION_PACK_AUDIT = "com.evdaro.action.PACK_AUDIT";
	
	public static final String ACTION_USER_SKIPPED = "com.evdaro.action.user.skipped"; 
	public static final String ACTION_PACK_INSTALL_STATUS = "com.evdaro.action.pack.downloaded";
	
	private Context mContext;
	
	private Logger log = Logger.getLogger(BroadcastNotifier.class);

	/**
	 * Creates a BroadcastNotifier object
	 * @param context a context
	 */
	public BroadcastNotifier(Context context) {
		mContext = context;
	}
	
	/**
	 * Notification for a pack installation event
	 * @param pack the pack that was installed
	 * @param includeAll if <code>true</code>, a list of all installed packs will also be included in this notification,
	 * otherwise, this notification will only contain the pack that was installed. 
	 */
	public void notifyPackInstalled(PackInfo pack, boolean includeAll) {
		Intent i = new Intent(ACTION_PACK_INSTALLED);
		i.putExtra(EXTRA_PACK_ID, pack.id);
		i.putExtra(EXTRA_PSI_PACK_ID, getPsiId(pack));
		i.putExtra(EXTRA_PACK_VERSION, pack.version);
		if(includeAll) {
			includeAll(i);
		}
		mContext.sendBroadcast(i);
	}
	
	/**
	 * Notification for a pack removal event
	 * @param pack the pack that was uninstalled
	 * @param includeAll if <code>true</code>, a list of all installed packs will also be included in this notification, otherwise
	 * only the pack that was removed will be included.
	 */
	public void notifyPackRemoved(PackInfo pack, boolean includeAll) {
		Intent i = new Intent(ACTION_PACK_REMOVED);
		i.putExtra(EXTRA_PACK_ID, pack.id);
		i.putExtra(EXTRA_PSI_PACK_ID, getPsiId(pack));
		i.putExtra(EXTRA_PACK_VERSION, pack.version);
		if(includeAll) {
			includeAll(i);
		}
		mContext.sendBroadcast(i);
	}
	
	/**
	 * Notification for a pack install status.
	 * @param packStatus the status sent as the PACK_STATUS extra.
	 */
	public void notifyPackToBeInstalled(boolean packStatus) {
		Intent iToLauncher = new Intent();
		iToLauncher.setAction(ACTION_PACK_INSTALL_STATUS);
		iToLauncher.putExtra("PACK_STATUS", packStatus);
		mContext.sendBroadcast(iToLauncher);
	}
	
	/**
	 * Notification of a pack activation
	 * @param pack the pack being activated
	 * @param includeAll if <code>true</code>, a list of all installed packs will also be included in this notification,
	 * otherwise, this notification will only contain the pack that was activated.
	 */
	public void notifyPackActivated(PackInfo pack, boolean includeAll) {
		Intent i = new Intent(ACTION_PACK_ACTIVATED);
		i.putExtra(EXTRA_PACK_ID, pack.id);
		i.putExtra(EXTRA_PSI_PACK_ID, getPsiId(pack));
		i.putExtra(EXTRA_PACK_VERSION, pack.version);
		if(includeAll) {
			includeAll(i);
		}
		mContext.sendBroadcast(i);
	}
	
	/**
	 * Notification for pack auditing
	 * @param pack the pack being audited
	 * @param includeAll if <code>true</code>, a list of all installed packs will also be included in this notification,
	 * otherwise, this notification will only contain the given pack. 
	 */
	public void notifyPackAudit(PackInfo pack, boolean includeAll) {
		Intent i = new Intent(ACTION_PACK_AUDIT);
		i.putExtra(EXTRA_PACK_ID, pack.id);
		i.putExtra(EXTRA_PSI_PACK_ID, getPsiId(pack));
		i.putExtra(EXTRA_PACK_VERSION, pack.version);
		if(includeAll) {
			includeAll(i);
		}
		log.d("Audit Broadcast sent");
		mContext.sendBroadcast(i);
	}
	
	
	/**
	 * Appends extras keys for a list of all currently installed packs 
	 * @param i the intent to append the extras keys to
	 */
	private void includeAll(Intent i)
	{
		Cursor allPacksCursor = mContext.getContentResolver().query(ContentProvider.URI_PACKS,
				new String[] {"id", 
			              	  "srcUrl", "verName"}, "_id > 0",
			              null, null);
		try {
			if(allPacksCursor != null) {
				if(allPacksCursor.moveToFirst()) {
					String[] packIds = new String[allPacksCursor.getCount()];
					String[] psiPackIds = new String[packIds.length];
					String[] packVersions = new String[packIds.length];
					
					int idCol = allPacksCursor.getColumnIndex("id");
					int srcUrlCol = allPacksCursor.getColumnIndex("srcUrl");
					int verCol = allPacksCursor.getColumnIndex("verName");
					int row = 0;
					do {
						String srcUrl = allPacksCursor.getString(srcUrlCol);
						String packId = allPacksCursor.getString(idCol);
						String packVer = allPacksCursor.getString(verCol);
						packIds[row] = packId;
						packVersions[row] = packVer;
						if(srcUrl != null && srcUrl.startsWith("psi://content/")) {
							psiPackIds[row] = srcUrl.substring(14);
						} else {
							psiPackIds[row] = "";
						}
						row++;
					} while(allPacksCursor.moveToNext());
					i.putExtra(EXTRA_INSTALLED_PACK_IDS, packIds);
					i.putExtra(EXTRA_INSTALLED_PSI_PACK_IDS, psiPackIds);
					i.putExtra(EXTRA_INSTALLED_PACK_VERSIONS, packVersions);
				}
			}
		} catch(RuntimeException e) {
			log.e("Error reading pack list", e);
		} finally {
			if(allPacksCursor != null) {
				allPacksCursor.close();
			}
		}
	}
	
	/**
	 * Utility method for getting the PSI ID of a PackInfo object
	 * @param pack the pack info object
	 * @return the psi ID
	 */
	static String getPsiId(PackInfo pack) {
		String psiId = pack.psiId;
		if(psiId == null) {
			if(pack.srcUrl != null && pack.srcUrl.startsWith("psi://content/")) {
				// No explicit psiId, so derive it from the part of srcUrl after psi://content/
				psiId = pack.srcUrl.substring(14);
			}
		}
		return psiId;
	}
	
    /*
     * Broadcasts the SKIPPED extra together with the attention duration in seconds.
     */
	public void notifyUserSkipped() {
		Intent i = new Intent();
		int durationSeconds = 86400;
		i.setAction(ACTION_USER_SKIPPED);
		i.putExtra("ATTENTION_DURATION", durationSeconds);   
		i.putExtra("SKIPPED", true);
		mContext.sendBroadcast(i);
	}
	
	/*
     * Broadcasts the attention duration in seconds without the SKIPPED extra.
     */
	public void notifyUserSkipHandled() {
		Intent intent = new Intent();
		int durationSeconds = 86400;
		intent.setAction(ACTION_USER_SKIPPED);
		intent.putExtra("ATTENTION_DURATION", durationSeconds);
		mContext.sendBroadcast(intent);
	}
}
