/*
 * Runnable that shows the network-problem dialog used when the network is unavailable and airplane
 * mode is off; its Settings button opens the data roaming settings.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import jp.norvemex.mobileid.installer.R;

class NetworkSettingsDialogRunnable implements Runnable {

    MtsDefaultPackActivity parent;
    NetworkSettingsDialogRunnable(MtsDefaultPackActivity o) { parent = o; }

    @Override
    public void run() {
        new AlertDialog.Builder(parent).setMessage(R.string.network_problem)
            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Data roaming settings is the target here, unlike the wireless settings used
                    // for airplane mode.
                    parent.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                }
            }).show();
    }
}
