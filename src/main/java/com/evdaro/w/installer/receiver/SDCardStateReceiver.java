/*
 * For each pack that DownloadService reports as downloading, logs whether its download file lies
 * under external storage, naming the broadcast action that arrived. It only logs and changes no
 * download state.
 */
package com.evdaro.w.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;

public class SDCardStateReceiver extends
        BroadcastReceiver {

    private Logger log = Logger.getLogger(SDCardStateReceiver.class);
    
    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("Device activity: " + intent.getAction());

        // Check the packs that are currently downloading.
        ServicePack[] sps_download = DownloadService.getDownloadingPacks(context);
        for (ServicePack sp : sps_download) {
            String title = sp.getTitle();
            // The PackInfo carries only the title into the log message.
            PackInfo pi = new PackInfo();
            pi.name = title;

            String filename = sp.getDownloadFilePath();
            // Packs without a file path are skipped. Otherwise a plain string prefix test against
            // the external storage path decides the match.
            if ((filename != null)
                    && filename.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                log.d("Download " + pi.name + " is interrupted by " + intent.getAction() 
                		+ ". Download will start again using internal storage.");
            }
        }
    }
}
