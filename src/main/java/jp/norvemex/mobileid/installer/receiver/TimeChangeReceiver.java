/*
 * Repairs scheduled alarms after the user or system changes the clock. On ACTION_TIME_CHANGED it
 * takes the current wall-clock time and checks the stored next pack-update time and next report
 * time against it. If either lies further in the future than its allowed interval, which happens
 * when the clock moves backward, the stored time is zeroed and the alarm is scheduled again.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * This broadcast receiver is called when the system time changes.
 * 
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.getLogger(TimeChangeReceiver.class);
    

    @Override
    public void onReceive(Context context, Intent intent) {
        if (log.isInfoLoggable() && intent != null) {
            log.i("onReceive(): action = " + intent.getAction());
        }
        if (Util.isWorkProfileUser(context)) {
            return;
        }
        if (intent != null) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                // Read once and passed to both checks so that they compare against the same
                // instant.
                long current = new Date().getTime();
                resetPackUpdateAlarm(context, current);
                resetReportAlarm(context, current);
            }
        }
    }

    private void resetPackUpdateAlarm(Context context, long current){
        // Read when a time change arrives, once the application has loaded the config items.
        final long ADJUST_UPDATE_CHECK_INTERVAL_DAY = ConfigItems.getValueAsInt("updateCheckInterval") + 1;
        long nextAlarm = Preferences.getNextPackUpdateTime();
        // The long day count makes the whole product long. 8 days gives 691,200,000 ms.
        long interval = ADJUST_UPDATE_CHECK_INTERVAL_DAY * 24 * 60 * 60 * 1000;
        log.d("alarmNextUpdateTime:" + new Date(nextAlarm).toString() 
                + " current:" + new Date(current).toString() 
                + " INTERVAL_DAY:" + ADJUST_UPDATE_CHECK_INTERVAL_DAY);
        
        // A next alarm more than the interval ahead can only come from the clock moving back. For
        // example, with 8 days allowed and the alarm now 10 days away, the time is reset. A
        // forward jump makes the difference small or negative, so no reset happens here.
        if( nextAlarm - current > interval ){
            log.d("reset PackUpdateAlarm.");
            Preferences.setNextPackUpdateTime(0L);
            AlarmUtil.setUpdatePackSingle(context,AlarmUtil.REQUEST_ID_PACK_UPDATE , false);
        }
    }
    
    private void resetReportAlarm(Context context, long current){
        long nextAlarm = Preferences.getNextSendReportTime();
        // A fixed one-day limit; 86,400,000 ms fits in an int, so the int product does not
        // overflow.
        long interval = 24 * 60 * 60 * 1000;
        log.d("alarmNexSendReportTime:" + new Date(nextAlarm).toString() 
                + " current:" + new Date(current).toString() 
                + " INTERVAL_DAY:" + 1);
        
        // Same backward-jump test as for pack updates. Zeroing the stored time before setupAlarm
        // lets the alarm be scheduled again from the new clock.
        if( nextAlarm - current > interval ){
            log.d("reset SendReportAlarm.");
            Preferences.setNextSendReportTime(0L);
            ReportStatusConsumerService.setupAlarm(context);
        }
    }
}
