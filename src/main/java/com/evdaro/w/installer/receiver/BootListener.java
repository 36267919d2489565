/*
 * Runs two paths by action. STALE_DOWNLOADS_CLEARED starts a worker thread for first-run,
 * default-pack and alarm setup. Any other action starts the DownloadService cleanup once per
 * process, guarded by the static mHasRun flag. The first-run flag is kept in default
 * SharedPreferences and survives restarts, while mHasRun starts false again whenever the process
 * is recreated.
 */
package com.evdaro.w.installer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.delivery.ReportPostService;
import com.evdaro.w.installer.service.AlarmService;
import com.evdaro.w.installer.service.DefaultPackService;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.Util;

public class BootListener extends BroadcastReceiver {

    private Logger log = Logger.getLogger(BootListener.class);
    private Context mContext;
    Handler mHandler;
    static boolean mHasRun = false;
    public static final String PREF_IN_FIRST_RUN = "BootListener.PREF_IN_FIRST_RUN";
    public static final String STALE_DOWNLOADS_CLEARED = "com.evdaro.id.notify.STALE_DOWNLOADS_CLEARED";
    public static final String SKIP_PROV_CHECK = "SKIP_PROV_CHECK";
    public static final String EXTRA_HAS_PACK = "EXTRA_HAS_PACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("Received: " + intent.getAction());
        mContext = context;
        mHandler = new Handler();
        
        if (STALE_DOWNLOADS_CLEARED.equals(intent.getAction())) {
            // The work runs on its own thread, so the synchronous commit and service calls stay
            // off the thread that delivered onReceive.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // A missing key reads as true, so the very first run takes this branch.
                    boolean infirstRun = sp.getBoolean(PREF_IN_FIRST_RUN, true);
                    if (infirstRun) {
                        // The flag is committed before voicemailCheck runs, so the check is not
                        // repeated on later broadcasts even if it fails.
                        sp.edit().putBoolean(PREF_IN_FIRST_RUN, false).commit();
                        Util.voicemailCheck(mContext);  
                    } 
                    
                    // Without completed provisioning, the pack check is deferred to an alarm from
                    // DefaultPackService instead of being dropped.
                    if (Util.isProvisioningComplete()) {
                        if (Util.shouldMakeDefaultPackCheck()) {
                            DefaultPackService.startMyService(mContext, "ACTION_INSTALL");
                        } else {
                            log.d("onReceive(): run(): Not necessary to make default pack check.");
                        }
                    } else {
                        log.d("onReceive(): run(): Provisioning not complete.  Default pack check will not be made now; starting alarm.");
                        DefaultPackService.addProvisioningAlarm(mContext);
                    }
                   
                    // add alarms
                    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(mContext, AlarmService.class);
                    // Both PendingIntents use request code 0 but target different services, so
                    // they stay distinct. A later run reuses this one, and setRepeating replaces
                    // the earlier 24-hour (86400000 ms) alarm instead of adding a second one.
                    PendingIntent alarmSender = PendingIntent.getService(mContext, 0, alarmIntent, 0);
                    
                    // daily repeating alarm for AlarmService
                    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 86400000L, alarmSender);
                    
                    // one-shot alarm to post the report a minute from now
                    Intent reportIntent = new Intent(mContext, ReportPostService.class);
                    reportIntent.putExtra("force", true);
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, reportIntent, 0);
                    // 60000 ms puts this one minute ahead. With RTC, an alarm that comes due while
                    // the device sleeps is delivered when it wakes.
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L, pendingIntent);
                }
            };
            t.start();
        } else if (!mHasRun) {
            // Set before the service starts, so later non-matching broadcasts in this process skip
            // the cleanup.
            mHasRun = true;
            // do a cleanup of stale downloads
            DownloadService.startMyService(mContext, "com.evdaro.action.ACTION_CLEANUP");
        }
        
    }

}
