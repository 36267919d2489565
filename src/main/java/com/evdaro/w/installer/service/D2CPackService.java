package com.evdaro.w.installer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.util.Util;

import java.util.ArrayList;

public class D2CPackService extends Service {
    private static Logger log = Logger.getLogger(D2CPackService.class);
    boolean retry;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        installD2CPack(startId);
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Starts an install of a carrier default pack if it detects that the device is a d2c
     */
    private void installD2CPack(final int startId) {
        Thread t = new Thread() {
            public void run() {
            //Wait for the network (up to one minute)
                Util.waitForNetwork(getApplicationContext(), 60 * 1000L);
                doWork(startId);
            }
        };
        t.start();
    }

    private void doWork(int startId) {
        // Discover if device is d2c. If it is then start download of the default pack.
        ServicePack mServicePack = null;
        log.d("checking if d2c...");
        ArrayList<ServicePack> packs = PsiContentManager.discoverVaultPacks();
        if (packs != null && packs.size() == 1) {
            log.d("d2c detected");
            mServicePack = packs.get(0);
        } else if (packs != null) {
            log.d("not a d2c");
            //If not a d2c then set the default pack install flag and never check again
            DefaultPackService.recordDefaultPackInstalled(getApplicationContext(), "-1");
        } else {
            // PsiContentManager.discoverVaultPacks() failed.
            log.e("Error checking d2c status");
            if(retry) {
                //Retry failed so just exit...
            } else {
                //Retry
                retry = true;
                doWork(startId);
                return;
            }
        }
        if (mServicePack != null) {
            Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
            i.setClass(getApplicationContext(), DownloadService.class);
            i.putExtra("extra.PSI_PRODUCT_ID", mServicePack.getId());
            i.putExtra("extra.PACK_NAME", mServicePack.getTitle());
            i.putExtra("extra.IS_DEFAULT", true);
            log.d("Starting service to download default pack");
            startService(i);
        }
        stopSelf(startId);
    }
}
