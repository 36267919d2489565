package com.evdaro.w.installer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.service.UpdateShortcutsService;
import com.evdaro.w.installer.util.Util;

import java.util.Date;

public class InstallAPKReceiver extends BroadcastReceiver {

    private Logger log = Logger.getLogger(InstallAPKReceiver.class);
    final Object mPackageManagerSignal = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("onReceive()");
        // A UID of 0, including a missing extra, is ignored.
        int uid = intent.getIntExtra("android.intent.extra.UID", 0);
        if (uid != 0) {
            Log.d("InstallAPKReceiver", "uid:" + uid);
            PackageManager pm = context.getPackageManager();
            // One UID can map to several packages; null means the UID is unknown, so nothing is
            // done.
            String[] appNames = pm.getPackagesForUid(uid);
            if (appNames == null) {
                return;
            }
            for (String appName : appNames) {
                Log.d("InstallAPKReceiver", "appName:" + appName);
                // Only packages with a matching "<package>.vpl" install get their stub removed.
                if (Util.hasInstall(appName + ".vpl", context)) {
                    removeStub(context, appName);
                }
            }
        }
    }

    /**
     * create an alarm to call UpdateShortcutsService
     */
    private void removeStub(Context context, String appName) {
        // register the alarm
        long firstAlertTime = new Date().getTime() + 60000L;
        // The request code is derived from the package name, so each package gets its own
        // PendingIntent. A repeated call for the same package replaces its pending alarm.
        setAlertSingle(context, appName.hashCode(), firstAlertTime, appName);
    }

    /**
     * set an single scheduled alarm that will trigger an intent to start UpdateShortcutsService
     */
    public void setAlertSingle(Context context, int requestId, long firstAlertTime, String appName) {
        Intent intent = new Intent(context, UpdateShortcutsService.class);
        intent.setAction(Intent.ACTION_PACKAGE_ADDED);
        intent.putExtra("packageName", appName);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device to deliver the intent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, firstAlertTime, pendingIntent);
    }
}
