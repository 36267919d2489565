package com.evdaro.id.updater;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.UpdaterClient;

/**
 * Checks for an update of the installer on an alarm (every update_interval, 24 h unless the update
 * server says otherwise); when one is found, UpdaterClient hands it to the device updater: at once
 * for a forced update, else asking the user.
 */
public class UpdaterService extends IntentService {
    private static Logger log = Logger.getLogger(UpdaterService.class);

    public UpdaterService() {
        super("UpdaterService");
    }

    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, UpdaterService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the repeating check alarm, the first check one interval from now; with
     * {@code keepExisting}, an alarm already set stays as it is.
     */
    public static void schedule(Context context, boolean keepExisting) {
        if (keepExisting && PendingIntent.getService(context, 0, new Intent(context, UpdaterService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        long interval = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(DownloadUtil.KEY_UPDATE_INTERVAL, DownloadUtil.DEFAULT_RETRY_INTERVAL);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pendingIntent(context));
        log.d("schedule(): every " + interval + " ms");
    }

    public static void unschedule(Context context) {
        PendingIntent pi = pendingIntent(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        pi.cancel();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context ctx = this;
        CheckForUpdateThread t = new CheckForUpdateThread(new CheckForUpdateThread.UpdateHandler() {
            public void execute(String packageName, String versionName, boolean forced) {
                if (ctx.getPackageName().equals(packageName)) {
                    Intent i = new Intent(forced ? UpdaterClient.ACTION_COMPLETE_UPDATE : UpdaterClient.ACTION_INTERACTIVE_UPDATE);
                    i.setClass(ctx, UpdaterClient.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            }

            public void onFinished() {
            }
        }, this);
        t.run();
    }
}
