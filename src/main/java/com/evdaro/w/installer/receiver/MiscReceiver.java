/*
 * Handles two broadcasts, the HTC launcher LOADING_COMPLETE and ACTION_SETUP_COMPLETED. Each is
 * guarded by its own boolean in the application's default SharedPreferences, so repeat deliveries
 * are logged and ignored. On first receipt, each looks up the default pack through
 * DownloadService. Only when the pack's status is READY_TO_INSTALL does it pass the pack to
 * DefaultPackActivity.addDefaultPackAlarm. The setup path skips the lookup on HTC devices. All
 * preference access goes through Util.getApplication() rather than a passed context, so the static
 * helpers need no context of their own.
 */
package com.evdaro.w.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DefaultPackActivity;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.Util;

public class MiscReceiver extends BroadcastReceiver {
    public static final String INTENT_HTC_LOADING_COMPLETE = "com.htc.launcher.intent.LOADING_COMPLETE";
    private static Logger log = Logger.getLogger(MiscReceiver.class);
    /**
     * Instance state, overwritten by each onReceive call that has an intent.
     */
    private String mCurrentAction = null;
    
    public static final String INTENT_ACTION_SETUP_COMPLETED = "com.evdaro.android.ACTION_SETUP_COMPLETED";
    
    public static final String PREF_ACTION_SETUP_COMPLETED_RECEIVED = "MiscReceiver.sprint.setup.completed.received";
    public static final String PREF_HTC_LOADING_COMPLETE_RECEIVED = "MiscReceiver.htc.loading.complete.received";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            mCurrentAction = intent.getAction();
        }
        if (log.isLoggable(Log.DEBUG)) {
            if (null == intent) {
                log.d("onReceive(): intent action NULL");
            } else {
                log.d("onReceive(): intent action = " + mCurrentAction);
            }
        }
        
        // Comparing with equals on the constant side means a null action matches neither branch
        // instead of throwing.
        if (INTENT_HTC_LOADING_COMPLETE.equals(mCurrentAction)) {
            // Make sure this message isn't processed more than once.
            processHtcLoadingComplete(context, mCurrentAction);
            
        } else if (INTENT_ACTION_SETUP_COMPLETED.equals(mCurrentAction)) {
            processActionSetupComplete(context, mCurrentAction);
        }
    }
    
    /**
     * Process the HTC launcher LOADING_COMPLETE broadcast message.
     */
    public static void processHtcLoadingComplete(Context context, String action) {
        if (getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false)) {
            log.i("processHtcLoadingComplete(): " + action + " intent already processed; ignoring.");
        } else {
            // The flag is written before the pack lookup, so if the lookup throws, later
            // LOADING_COMPLETE broadcasts are still ignored.
            setHtcLoadComplete(true);
            
            ServicePack pack = DownloadService.hasDefaultPackToInstall(Util.getApplication());
            if (pack != null) {
                log.d("processHtcLoadingComplete(): Found default pack to install; status = " + pack.getStatus());
                // Any other status schedules nothing, and because the flag is already set, this
                // broadcast will not try again.
                if ("READY_TO_INSTALL".equals(pack.getStatus())) {
                    // Download successful, we have a pack ready to install
                    DefaultPackActivity.addDefaultPackAlarm(pack);
                }
            } else {
                log.d("processHtcLoadingComplete(): NO default pack found to install");
            }
        }
    }
    
    /**
     * Process the ACTION_SETUP_COMPLETED broadcast message.
     */
    public static void processActionSetupComplete(Context context, String action) {
        if (getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false)) {
            log.i("processActionSetupComplete(): " + action + " intent already processed; ignoring.");
        } else {
            // As on the HTC path, the flag is recorded before any lookup, so a failure below does
            // not allow reprocessing.
            setPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, true);
            
            // On HTC devices, only the flag is recorded; no pack lookup happens on this path.
            if (!Util.isHtcDevice()) {
                ServicePack pack = DownloadService.hasDefaultPackToInstall(context);
                if (pack != null) {
                    log.d("processActionSetupComplete(): Found default pack to install; status = " + pack.getStatus());
                    if ("READY_TO_INSTALL".equals(pack.getStatus())) {
                        // Download successful, we have a pack ready to install
                        DefaultPackActivity.addDefaultPackAlarm(pack);
                    }
                } else {
                    log.d("processActionSetupComplete(): NO default pack found to install");
                }
            }
        }
    }
    
    /**
     * Read-only views of the two flags. Each reads false until its broadcast has been processed.
     */
    public static boolean sprintSetupCompleteReceived() {
        return getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false);
    }
    
    public static boolean htcLoadCompleteReceived() {
        return getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false);
    }
    
    public static void setHtcLoadComplete(boolean val) {
        log.d("setHtcLoadComplete(): value = " + val);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        sp.edit().putBoolean(PREF_HTC_LOADING_COMPLETE_RECEIVED, val).commit();
    }
    
    /**
     * Same effect as setHtcLoadComplete(false). It lets the next LOADING_COMPLETE broadcast be
     * processed again.
     */
    public static void resetHtcLoadComplete() {
        log.d("resetHtcLoadComplete()");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        sp.edit().putBoolean(PREF_HTC_LOADING_COMPLETE_RECEIVED, false).commit();
    }
    
    /**
     * A flag that was never written reads as def; every caller in this class passes false.
     */
    public static boolean getPreference(String prefName, boolean def) {
        log.d("getPreference()");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        return sp.getBoolean(prefName, def);
    }
    
    public static void setPreference(String prefName, boolean val) {
        log.d("setPreference(): name = " + prefName + " value = " + val);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        // commit() writes synchronously, and its boolean success result is ignored.
        sp.edit().putBoolean(prefName, val).commit();
    }
}
