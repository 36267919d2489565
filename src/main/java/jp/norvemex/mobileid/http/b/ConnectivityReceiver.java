package jp.norvemex.mobileid.http.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

/**
 * Registered by RequestManager when a batch paused for want of a connection: once a network is
 * connected it unregisters and resumes the paused batches.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!jp.norvemex.mobileid.http.tasks.c.NetworkUtil.isOnline(context)) {
            return;
        }
        RequestManager.unRegisterConnectionReciever();
        for (long batchId : jp.norvemex.mobileid.http.tasks.a.DownloadStatusStore.getPendingBatchIds(context)) {
            new MTSClient(context).requestResumeDownload(batchId);
        }
    }
}
