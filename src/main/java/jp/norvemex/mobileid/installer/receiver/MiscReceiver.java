package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Processes miscellaneous intents. Tracks when certain specific intents
 * are received. All methods are static.
 * 
 * <ul>
<li><em>COM_HTC_LAUNCHER_INTENT_LOADING_COMPLETE</em> - Signal to attempt default pack install.</li>
<li><em>ACTION_SETUP_COMPLETED</em> - Signal to attempt default pack install.</li>
 * </ul>
 */
public class MiscReceiver extends BroadcastReceiver {
	// Regular logging
	private static Logger log = Logger.getLogger(MiscReceiver.class);

	// Intent monitored
	public static final String INTENT_HTC_LOADING_COMPLETE = "com.htc.launcher.intent.LOADING_COMPLETE";
	/**
	 * Each monitored action has a matching persisted flag below, so it is acted on only once per
	 * install of the app data.
	 */
	public static final String INTENT_ACTION_SETUP_COMPLETED = "com.evdaro.android.ACTION_SETUP_COMPLETED";
	
	// Preferences
	public static final String PREF_ACTION_SETUP_COMPLETED_RECEIVED = "MiscReceiver.sprint.setup.completed.received";
	public static final String PREF_HTC_LOADING_COMPLETE_RECEIVED = "MiscReceiver.htc.loading.complete.received";
		
	/**
	 * Stays null for a null intent, so neither branch below matches.
	 */
	private String mCurrentAction = null;
	
	/**
	 *  Primary intent processing for onReceive. 
	 *
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			mCurrentAction = intent.getAction();
		}
		if (log.isLoggable(Log.DEBUG)) { 
			if (intent == null) {
				log.d("onReceive(): intent action NULL");
			} else {
				log.d("onReceive(): intent action = " + mCurrentAction);
			}
		}
		// Work-profile users are ignored; their broadcasts only reach the log.
		if(!Util.isWorkProfileUser(context)) {
			if (INTENT_HTC_LOADING_COMPLETE.equals(mCurrentAction)) {
				processHtcLoadingComplete(context, mCurrentAction);
			} else if (INTENT_ACTION_SETUP_COMPLETED.equals(mCurrentAction)) {
				processActionSetupComplete(context, mCurrentAction);
			}
		}
	}

	/**
	 * Processes intent when received. Attempts to kick off install of default pack.
	 */
	public static void processHtcLoadingComplete(Context context, String action) {
		// The flag is set before the pack lookup, so a later broadcast is ignored even if no pack
		// was found or the pack was not yet ready.
		boolean intentAlreadyProcessed = getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false);
		if (intentAlreadyProcessed) {
			log.i("processHtcLoadingComplete(): " + action + " intent already processed; ignoring.");
		} else {
			setHtcLoadComplete(true);
			ServicePack pack = DownloadCPHelper.getDownloadingDefaultPack(Util.getApplication());
			if (pack != null) {
				log.d("processHtcLoadingComplete(): Found default pack to install; status = " + pack.getStatus());
				// Only a pack whose status is "READY_TO_INSTALL" gets an alarm; any other status
				// waits for another trigger.
				if ("READY_TO_INSTALL".equals(pack.getStatus())) {
					MtsDefaultPackActivity.addDefaultPackAlarm(pack);
				}
			} else {
				log.d("processHtcLoadingComplete(): NO default pack found to install");
			}
		}
	}
	
	/**
	 * Processes intent when received. Attempts to kick off install of default pack.
	 */
	public static void processActionSetupComplete(Context context, String action) {
		boolean intentAlreadyProcessed = getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false);
		if (intentAlreadyProcessed) {
			log.i("processActionSetupComplete(): " + action + " intent already processed; ignoring.");
		} else {
			// This is persisted before the device check, so the broadcast is recorded on every
			// device.
			setPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, true);
			// Where Util.isHtcDevice() is true, this path only records the flag. The install
			// attempt is left to processHtcLoadingComplete.
			if (!Util.isHtcDevice()) {
				ServicePack pack = DownloadCPHelper.getDownloadingDefaultPack(context);
				if (pack != null) {
					log.d("processActionSetupComplete(): Found default pack to install; status = " + pack.getStatus());
					if ("READY_TO_INSTALL".equals(pack.getStatus())) {
						MtsDefaultPackActivity.addDefaultPackAlarm(pack);
					}
				} else {
					log.d("processActionSetupComplete(): NO default pack found to install");
				}
			}
		}
	}
	
	/**
	 *  Returns true if the SetupWizard Complete intent was received, or false if not
	 */
	public static boolean sprintSetupCompleteReceived() {
		return getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false);
	}
	
	/**
	 *  Returns true if the HTC Loading Complete intent was received, or false if not
	 */
	public static boolean htcLoadCompleteReceived() {
		return getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false);
	}
	
	/**
	 * Logs the HTC intent for loading complete.
	 * @param value Set to true when intent processed
	 */
	public static void setHtcLoadComplete(boolean value) {
		log.d("setHtcLoadComplete(): value = " + value);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
		// commit() writes synchronously, so a caller reading the flag right after sees the new
		// value.
		settings.edit().putBoolean(PREF_HTC_LOADING_COMPLETE_RECEIVED, value).commit();
	}

	/**
	 * Retrieve boolean preference stored for given name
	 * 
	 * @param name key of stored value
	 * @param defaultValue to return if key is not found
	 */
	public static boolean getPreference(String name, boolean defaultValue) {
		log.d("getPreference()");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
		return settings.getBoolean(name, defaultValue);
	}
	
	/**
	 * Saves boolean preference for given name
	 * 
	 * @param name key of stored value
	 * @param value to store for the key
	 */
	public static void setPreference(String name, boolean value) {
		log.d("setPreference(): name = " + name + " value = " + value);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
		settings.edit().putBoolean(name, value).commit();
	}
}
