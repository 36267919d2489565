/*
 * Runnable that shows the network-problem dialog whose Settings button opens the wireless
 * settings; mOnClickRetry posts it when airplane mode is on.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import jp.norvemex.mobileid.installer.R;

class NetworkDialogRunnable implements Runnable {

    MtsDefaultPackActivity parent;
    /**
     * Keeps the activity so the dialog and the settings launch use its context.
     */
    NetworkDialogRunnable(MtsDefaultPackActivity o) { parent = o; }

    @Override
    public void run() {
        new AlertDialog.Builder(parent).setMessage(R.string.network_problem)
            .setPositiveButton(parent.getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    parent.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }).show();
    }
}
