/*
 * Runs an update check on its own thread: it waits for a network, builds a per-device URL from
 * updater.properties, fetches and parses the update description through DownloadUtil, and hands
 * each eligible entry to the UpdateHandler. The properties are loaded once, in the constructor, so
 * run() relies on them already being there. onFinished() is called at the end of run() whether
 * updates were found, none were found, the check failed or no network came up.
 */
package com.evdaro.id.updater;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class CheckForUpdateThread extends Thread {
    private Logger log = Logger.getLogger(CheckForUpdateThread.class);

    UpdateHandler tHandler;
    Context tCtx;

    Properties props;

    /**
     * Callback supplied by the caller; both methods are invoked from run(), so they execute on
     * this worker thread, not on the thread that created it.
     */
    public interface UpdateHandler {
        public void execute(String packageName, String versionName, boolean forced);

        public void onFinished();
    }

    public CheckForUpdateThread(UpdateHandler handler, Context ctx) {
        this.tHandler = handler;
        this.tCtx = ctx;
        this.init();
    }

    public void run() {

        log.d("checking for " + tCtx.getString(tCtx.getApplicationInfo().labelRes) + " update...");

        boolean networkAvailable = Util.waitForNetwork(tCtx, 60000L);

        if (networkAvailable) {

            String url = props.getProperty("update.base.url");
            String jsonName = props.getProperty("json.name", "latest.json");
            url += "/" + Build.MANUFACTURER + "/" + Build.MODEL + "_" + Build.ID + "/" + jsonName;

            log.v("Update URL: " + url.toLowerCase());

            Response r = DownloadUtil.checkForUpdate(tCtx, url.toLowerCase());

            // A null response, which DownloadUtil returns for a non-200 status, and a response
            // carrying an error are both treated here as a failed check.
            if ((r != null) && (r.error == null)) {

                List<Entry> list = r.getEligibleEntries(tCtx.getPackageManager());

                if (list.size() > 0) {

                    log.i("Updates available: " + list.size());

                    for (Entry e : list) {
                        tHandler.execute(e.packageName, e.versionName, r.isForced(e));
                        log.v("package=" + e.packageName + ";version=" + e.versionName + ";versionCode=" + e.versionCode);
                    }
                } else {
                    log.i("No updates available");
                }
            } else {
                // The message stays "unable to connect" only when the response itself is null.
                String msg = "unable to connect";
                if (r != null && r.error != null) {
                    msg = r.error.getLocalizedMessage();
                }
                log.v("update check failed: " + msg);
                log.e("update check failed");
            }
        } else {
            log.i("Could not complete the update check for " + tCtx.getString(tCtx.getApplicationInfo().labelRes) + ". Network Unavailable");
        }
        tHandler.onFinished();
    }

    private void init() {

        // Keeps the asset read to a single load per instance; an IOException is only logged and
        // does not stop construction.
        if (props == null) {

            try {
                props = new Properties();
                Resources res = tCtx.getResources();
                AssetManager asstMgr = res.getAssets();
                InputStream is = asstMgr.open("updater.properties");

                try {
                    props.load(is);
                } finally {
                    is.close();
                }

                log.v("Loaded the updater properties for package: " + tCtx.getPackageName());

            } catch (IOException e) {
                log.e("Failed to load the updater properties", e);
            }
        }
    }
}
