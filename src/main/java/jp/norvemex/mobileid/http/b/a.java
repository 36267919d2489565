package jp.norvemex.mobileid.http.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

/**
 * Registered by RequestManager when a batch paused for want of a connection: once a network is
 * connected it unregisters and resumes the paused batches.
 */
public class a extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!jp.norvemex.mobileid.http.tasks.c.c.e(context)) {
            return;
        }
        RequestManager.unRegisterConnectionReciever();
        Map<String, ?> statuses = context.getSharedPreferences("mts_download_status", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : statuses.entrySet()) {
            if ("STATUS_PENDING".equals(entry.getValue())) {
                new MTSClient(context).requestResumeDownload(Long.parseLong(entry.getKey()));
            }
        }
    }
}
