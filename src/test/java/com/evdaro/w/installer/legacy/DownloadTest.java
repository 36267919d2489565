package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.DownloaderThread;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Background pack downloads: the download job and the statuses a default pack goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class DownloadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void packFromUrlIsDownloadedAndReadyToInstall() throws Exception {
        // the device has room for the pack
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        final byte[] body = new byte[100000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.spk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.spk";
        final CountDownLatch done = new CountDownLatch(1);
        try {
            Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_URL");
            i.putExtra("extra.PACK_URL", url);
            i.putExtra("extra.PACK_NAME", "Example");
            DownloadService service = Robolectric.buildService(DownloadService.class, i).create().get();
            synchronized (DownloadService.sAllDownloads) {
                service.onStartCommand(i, 0, 1);
                DownloadService.addStatusListener(context, url, new DownloaderThread.StatusListener() {
                    public void progressChanged(int progress) { }
                    public void downloadCompleted(ServicePack pack, String fileName) { done.countDown(); }
                    public void downloadFailed() { }
                });
            }
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
        ServicePack sp = DownloadService.getReadyToInstallPack(context, url);
        assertEquals("READY_TO_INSTALL", sp.getStatus());
        Intent install = Intent.parseUri(sp.installIntent, 0);
        assertEquals(PackInstaller.ACTION_INSTALL_FROM_BG_DOWNLOAD, install.getAction());
        assertEquals(url, install.getData().getQueryParameter("url"));
        assertEquals(1, DownloadService.getReadyToInstallPacks(context).length);

        DownloadService.clearReadyToInstallDownload(context, url);
        assertNull(DownloadService.getReadyToInstallPack(context, url));
    }

    @Test
    public void defaultPackMovesOneStatusAtATime() {
        ContentValues cv = new ContentValues();
        cv.put("packId", "P1");
        cv.put("title", "Carrier pack");
        cv.put("isDefault", 1);
        cv.put("status", "READY_TO_INSTALL");
        context.getContentResolver().insert(ContentProvider.URI_DOWNLOADS, cv);

        assertFalse(DownloadService.setDefaultPackNextStatus(context, "P1", "DOWNLOADING"));
        assertTrue(DownloadService.setDefaultPackNextStatus(context, "P1", "READY_TO_INSTALL"));
        ServicePack sp = DownloadService.hasDefaultPackToInstall(context);
        assertNotNull(sp);
        assertEquals("INSTALLING", sp.getStatus());
        assertFalse(DownloadService.setDefaultPackNextStatus(context, "P1", "READY_TO_INSTALL"));
        assertTrue(DownloadService.setDefaultPackNextStatus(context, "P1", "INSTALLING"));
        assertNull(DownloadService.hasDefaultPackToInstall(context));
        assertFalse(DownloadService.setDefaultPackNextStatus(context, "-1", "INSTALLING"));
    }
}
