package com.evdaro.w.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DefaultPackService;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.Util;

/**
 * This receiver will listen to CONNECTIVITY_ACTION intents.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    
    Logger log = Logger.getLogger(ConnectivityChangeReceiver.class);

    /**
     * Handed to Util.componentEnable/componentDisable; it must match this class's path under
     * com.evdaro.w.installer.
     */
    public static final String CLASS = ".receiver.ConnectivityChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("onReceive(): ");

        // Nothing left to do once the default pack is installed.
        if (Preferences.wasDefaultPackInstalled()) {
            log.d("onReceive(): Default pack is installed; disabling ConnectivityChangeReceiver.");
            // disable() is the only place this receiver turns itself off; enable() turns it back
            // on.
            disable(context);
            
        } else if (Util.isAnyPsiDataConnectionAvailable(context)) {
            checkToAutoRestartPack(context);
            
        } else {
            log.d("onReceive(): No PSI data connection available yet...");
        }
    }

    /**
     * A found pack is downloaded again only when it has a failure status; any other status is left
     * alone. With no pack, a new check starts only when Util says one is due.
     */
    private void checkToAutoRestartPack(Context context) {
        log.d("checkToAutoRestartPack(): ");
        
        ServicePack sp = DownloadService.hasDefaultPackToInstall(context);
        if (sp != null) {
            log.d("checkToAutoRestartPack(): Default Pack Status = " + sp.getStatus());
            if (sp.hasFailureStatus()) {
                // We have a pack that needs to be downloaded, indicating a failure.
                // Start download automatically.
                DownloadService.startMyService(context, sp);
            }
        } else if (Util.shouldMakeDefaultPackCheck()) {
            // No default pack found; check for it again.
            DefaultPackService.startMyService(context, "ACTION_RETRY_NETWORK_CHANGE");
        }
    }
    
    public static void enable(Context context) {
        Util.componentEnable(context, CLASS);
    }
    
    public static void disable(Context context) {
        Util.componentDisable(context, CLASS);
    }
}
