/*
 * Schedules and cancels a one-shot wake-up alarm that starts DownloadService with the download
 * action for a pack. setRestartDownloadSingle puts the pack's id and title and a default flag into
 * the intent. removeAlert rebuilds an intent with the same action and component, so a
 * PendingIntent with the same requestId matches and the alarm is cancelled.
 */
package com.evdaro.w.installer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;

public class AlarmUtil {
    
    private static Logger log = Logger.getLogger(AlarmUtil.class);
    
    public static int REQUEST_ID_RESTART_DOWNLOAD = 20130606;
    
    /**
     * firstAlertTime is wall-clock milliseconds, as RTC_WAKEUP expects, and mPack must be
     * non-null.
     */
    public static void setRestartDownloadSingle(Context context, int requestId, long firstAlertTime, ServicePack mPack) {
        log.d("setRestartDownloadSingle() AlarmManager will start service to download default pack");
        Intent intent = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");

        intent.setClass(context, DownloadService.class);
        intent.putExtra("extra.PSI_PRODUCT_ID", mPack.getId());
        intent.putExtra("extra.PACK_NAME", mPack.getTitle());
        intent.putExtra("extra.IS_DEFAULT", true);
        
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, and set() replaces
        // any alarm already using it, so repeated calls re-target one alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // tells the OS to wake up the device and start the service.
        alarmManager.set(AlarmManager.RTC_WAKEUP, firstAlertTime, pendingIntent);
    }
    
    public static void removeAlert(Context context, int requestId) {
        // Extras can be left out because PendingIntent matching ignores them.
        Intent intent = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
        intent.setClass(context, DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
}
