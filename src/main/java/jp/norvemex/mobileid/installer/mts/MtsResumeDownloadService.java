/*
 * Resumes a pack download from a serialized ServicePackMts passed in the start intent. It starts
 * MtsPayloadService for that pack, with its own Messenger as the reply channel, and waits for the
 * payload-complete message. It then either asks the user to switch to Wi-Fi or starts
 * DownloadServicebySDK.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsResumeDownloadService extends Service {
    private static Logger log = Logger.getLogger(MtsResumeDownloadService.class);
    /**
     * Pack most recently read from a start intent; it is overwritten on every start command that
     * carries one.
     */
    public ServicePackMts mtsServicePack = null;
    /**
     * Matched against the what of replies from MtsPayloadService; only a reply with this value
     * continues the download.
     */
    public final static int WHAT_MESSAGE_PAYLOAD_COMPLETE = 6;

    /**
     * The Handler is created while the service is constructed on the main thread, so replies are
     * handled there.
     */
    final Messenger mClientMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            handleNewIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleNewIntent(Intent intent) {
        // Missing extra means nothing to resume, and no request is started.
        mtsServicePack = (ServicePackMts) intent.getSerializableExtra("servicePack");
        if (mtsServicePack != null) {
            prepareMtsDownload(mtsServicePack, false);
        }
    }

    /**
     * Always called with false here, so the resumed request never runs as an update.
     */
    private void prepareMtsDownload(ServicePackMts servicePack, boolean isUpdateProcess) {
        Intent startServiceIntent = new Intent();
        startServiceIntent.setClass(this, MtsPayloadService.class);
        if (servicePack.isDefaultPack()) {
            startServiceIntent.setAction(MtsPayloadService.ACTION_DEFAULT_PACK);
        } else {
            startServiceIntent.setAction(MtsPayloadService.ACTION_NON_DEFAULT_PACK);
        }
        if (isUpdateProcess) {
            startServiceIntent.addCategory(MtsPayloadService.CATEGORY_UPDATE_PROCESS);
            startServiceIntent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
        }
        startServiceIntent.putExtra(MtsPayloadService.EXTRA_CLIENT_MESSENGER, mClientMessenger);
        // The pack id string must be numeric, otherwise Long.valueOf throws a
        // NumberFormatException.
        startServiceIntent.putExtra(MtsPayloadService.EXTRA_PACK_ID, Long.valueOf(servicePack.getId()));
        log.v("CallStartService", startServiceIntent);
        this.startService(startServiceIntent);
    }

    private void downloadMtsPack(ServicePackMts servicePack) {
        log.d("downloadMtsPack()  ");
        Intent startServiceIntent = new Intent();
        startServiceIntent.setClass(this, DownloadServicebySDK.class);
        startServiceIntent.putExtra("extra.Pack.mts", servicePack);
        startServiceIntent.putExtra("extra.Client.Messenger", mClientMessenger);
        log.v("CallStartService", startServiceIntent);
        this.startService(startServiceIntent);
    }

    private void startDownloadNonDefaultPack(ServicePackMts servicePack) {
        // The configured value must be an integer string or parseInt throws; e.g. limit 50 and
        // pack size 80 on a mobile network shows the Wi-Fi dialog, while size 30 downloads
        // directly.
        int maxPackageSize = Integer.parseInt(ConfigItems.getValue("maxMobileNetworkPackSize"));
        log.d("config value pack size: " + maxPackageSize);
        int mtsPackSize = MtsDownloadActivity.getPackFileSize(servicePack);
        log.d("Mts pack size: " + mtsPackSize);
        if (Util.isMobileNetworkAvailable(getApplicationContext()) && mtsPackSize > maxPackageSize) {
            Intent intent = new Intent();
            intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_USE_WIFI);
            intent.setClass(this, MtsDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePack);
            log.v("CallStartActivity", intent);
            startActivity(intent);
            // The dialog takes over with the pack, so this service stops; on the download path it
            // keeps running.
            stopSelf();
        } else {
            downloadMtsPack(servicePack);
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            log.d("IncomingHandler() what:" + msg.what);
            switch (msg.what) {
                // All other codes, including error replies, are ignored, so the resume ends
                // silently on failure.
                case WHAT_MESSAGE_PAYLOAD_COMPLETE:
                    Bundle bundle = msg.getData();
                    ServicePackMts servicePackMts = (ServicePackMts) bundle.getSerializable("sp");
                    startDownloadNonDefaultPack(servicePackMts);
                    break;
                default:
                    break;
            }
        }
    }
}
