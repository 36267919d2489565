package com.evdaro.w.installer.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.ConnectivityChangeReceiver;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.Util;

import java.util.ArrayList;

public class DefaultPackService extends IntentService {

    public static final String ACTION_PROVISIONING_ALARM = "ACTION_PROVISIONING_ALARM";
    public static final String ACTION_INSTALL = "ACTION_INSTALL";
    public static final String ACTION_RETRY_NETWORK_CHANGE = "ACTION_RETRY_NETWORK_CHANGE";

    private static Logger log = Logger.getLogger(DefaultPackService.class);

    /**
     * Interval in millis for the interval to repeat the 'checking if device is provisioned'
     * alarm; 2 minutes
     */
    private static long PROV_CHECK_INTERVAL = 120 * 1000;

    /**
     * String action from the Intent that starts this; typically one of DefaultPackService.ACTION_xx...
     */
    private String mCurrentAction = null;

    /**
     * Base constructor
     */
    public DefaultPackService() {
        super("default");
        setIntentRedelivery(true);
    }

    /**
     * Variant constructor
     * @param name String name to assign to the instance
     */
    public DefaultPackService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Called each time that another activity invokes startService(..) which routes Intent here;
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            mCurrentAction = intent.getAction();
        }
        log.d("onHandleIntent():  action = " + mCurrentAction);
        // If the device is provisioned
        if (Util.isProvisioningComplete()) {
            // Don't need provisioning check alarm at this point so remove it.
            removeProvisioningAlarm(getApplicationContext());

            if (Preferences.wasDefaultPackInstalled()) {
                log.d("onHandleIntent(): Default pack is installed; disabling ConnectivityChangeReceiver.");
                // We're done so no more ConnectivityChange events are necessary.
                ConnectivityChangeReceiver.disable(getApplicationContext());
                stopSelf();
            } else {
                if (Util.isAnyPsiDataConnectionAvailable(this)) {
                    installDefaultPack();
                } else {
                    log.d("onHandleIntent(): Network not available; enabling ConnectivityChangeReceiver.");
                    // Not connected so enable ConnectivityChangeReceiver to trigger another install
                    // when connection resumes.
                    ConnectivityChangeReceiver.enable(getApplicationContext());
                }
            }
        }
    }

    /**
     * Starts an install of the carrier default pack if it detects that it has one
     */
    private void installDefaultPack() {
        // Discover carrier default. If it has one then start download.
        ServicePack mServicePack = null;
        log.d("installDefaultPack(): Looking for Default Pack...");
        ArrayList<ServicePack> packs = PsiContentManager.discoverDefaultPack();
        if (packs != null) {
           log.d("installDefaultPack(): Default pack discovery successful, pack count: " + packs.size());
           if (packs.isEmpty()) {
               recordDefaultPackInstalled(getApplicationContext(), "-1");
           } else {
               mServicePack = packs.get(0);
           }
            if (mServicePack != null) {
                log.i("installDefaultPack(): Installing default pack: " + mServicePack.getTitle());

                if(Util.shouldMakeDefaultPackCheck()) {
                    log.d( "installDefaultPack(): NO default pack found in progress; starting download for pack title = " + mServicePack.getTitle());
                    DownloadService.startMyService(getApplicationContext(), mServicePack);
                }
            }
        } else {
            // PsiContentManager.discoverDefaultPack() failed.
            log.e("installDefaultPack(): Error discovering default pack for " + Util.getCarrier() + "; enabling ConnectivityChangeReceiver.");
            // Enable ConnectivityChangeReceiver so that another attempt will be made when the
            // network becomes available.
            ConnectivityChangeReceiver.enable(getApplicationContext());
        }
    }

    /**
     * Starts this service with the given action via Context.startService(Intent)
     */
    public static void startMyService(Context ctx, String action) {
        log.i("startMyService(): Starting DefaultPackService...action = " + action);
        Intent i = new Intent(ctx, DefaultPackService.class);
        i.setAction(action);
        ctx.startService(i);
    }

    /**
     * <ul>
     *     <li>Tell Preferences that the default pack install attempt is complete; </li>
     *     <li>set the next default pack status in DownloadService to INSTALLING for the
     *     given pack id (or error value).</li>
     *     <li>Remove the ConnectivityChange receiver.</li>
     * </ul>
     *
     *@param ctx Context requesting the record
     * @param packIdentifier String the ID of the default pack to install or -1 error value
     */
    public static void recordDefaultPackInstalled(Context ctx, String packIdentifier) {
        log.i("recordDefaultPackInstalled(): packId = " + packIdentifier);
        Preferences.setDefaultPackInstalled(true);
        // Mark the default pack as installing in DownloadService.
        DownloadService.setDefaultPackNextStatus(ctx, packIdentifier, "INSTALLING");
        ConnectivityChangeReceiver.disable(ctx);
    }

    /**
     * Repeating Alarm to check if device is provisioned.
     * @param ctx Context requesting the add
     */
    public static void addProvisioningAlarm(Context ctx) {
        // Check every 2 minutes if device is provisioned
        PendingIntent pIntent = createPendingIntent( ctx, ACTION_PROVISIONING_ALARM);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + PROV_CHECK_INTERVAL, PROV_CHECK_INTERVAL, pIntent);
    }

    /**
     * Remove the provisioning alarm.
     * @param ctx Context requesting the removal
     */
    public static void removeProvisioningAlarm(Context ctx) {
        PendingIntent pi = createPendingIntent(ctx, ACTION_PROVISIONING_ALARM);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Build a PendingIntent that starts this service with the given action
     */
    private static PendingIntent createPendingIntent(final Context context, final String action) {
        Intent intent = new Intent(context, DefaultPackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
