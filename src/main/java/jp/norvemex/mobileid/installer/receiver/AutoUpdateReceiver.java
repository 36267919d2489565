/*
 * Turns the autoPullCheckUpdatePack config value on or off in response to one of two custom
 * broadcast actions, so code that reads that value can decide whether to pull-check for update
 * packs. A null intent or a call in a work profile changes nothing, and any other action is only
 * logged as a warning.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Receiver of auto update on/off intents. Toggles preference to control checking for updates.
 */
public class AutoUpdateReceiver extends BroadcastReceiver {
    /**
     * Public so other code can build matching intents; onReceive compares actions with equals, so
     * the text must match exactly.
     */
    public final static String ACTION_AUTO_UPDATE_ON = "com.evdaro.id.enterprise.ACTION_AUTO_UPDATE_ON";
    public final static String ACTION_AUTO_UPDATE_OFF = "com.evdaro.id.enterprise.ACTION_AUTO_UPDATE_OFF";

    // Regular logging
    private final static Logger log = Logger.getLogger(AutoUpdateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (log.isInfoLoggable()) {
            if (intent != null) {
                log.i("onReceive(): action = " + intent.getAction());
            }
        }
        if (intent != null) {
            // In a work profile the broadcast is ignored, and the stored value stays as it was.
            if (!Util.isWorkProfileUser(context)) {
                if (ACTION_AUTO_UPDATE_ON.equals(intent.getAction())) {
                    // When received, we set preference to auto pull check for updates
                    ConfigItems.setValue("autoPullCheckUpdatePack", true);
                    log.d("set auto update to on");
                } else if (ACTION_AUTO_UPDATE_OFF.equals(intent.getAction())) {
                    ConfigItems.setValue("autoPullCheckUpdatePack", false);
                    log.d("set auto update to off");
                } else {
                    log.w("onReceive(): Unhandled action = " + intent.getAction());
                }
            }
        }
    }
}
