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
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.util.concurrent.atomic.AtomicInteger;

/** Background pack downloads: the download job and the statuses a default pack goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class DownloadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // the device has room for the pack
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        final byte[] body = new byte[100000];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pack.spk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            OutputStream os = exchange.getResponseBody();
            if (found) os.write(body);
            os.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the download of the URL as PackInstaller does; true when it completed. */
    private boolean download(String url) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] completed = {false};
        Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_URL");
        i.putExtra("extra.PACK_URL", url);
        i.putExtra("extra.PACK_NAME", "Example");
        DownloadService service = Robolectric.buildService(DownloadService.class, i).create().get();
        synchronized (DownloadService.sAllDownloads) {
            service.onStartCommand(i, 0, 1);
            DownloadService.addStatusListener(context, url, new DownloaderThread.StatusListener() {
                public void progressChanged(int progress) { }
                public void downloadCompleted(ServicePack pack, String fileName) { completed[0] = true; done.countDown(); }
                public void downloadFailed() { done.countDown(); }
            });
        }
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return completed[0];
    }

    @Test
    public void packFromUrlIsDownloadedAndReadyToInstall() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.spk";
        assertTrue(download(url));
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
    public void serverErrorFailsTheDownload() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.spk";
        assertFalse(download(url));
        assertEquals("FAILED_SERVER", DownloadService.retrieveDownload(context, url).getStatus());
        assertNull(DownloadService.getReadyToInstallPack(context, url));
    }

    @Test
    public void downloadThatBreaksOffIsRetriedOnceThenFailsAndCanStartAgain() throws Exception {
        // the connectivity check (the stand-in's /) finds the internet, so the download is retried at once
        LegacyStubServer check = new LegacyStubServer(8080);
        AtomicInteger tries = new AtomicInteger();
        server.createContext("/broken.spk", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/broken.spk";
            assertFalse(download(url));
            assertEquals(2, tries.get());
            for (int i = 0; i < 50 && DownloadService.sAllDownloads.containsKey(url); i++) Thread.sleep(100);
            assertFalse(DownloadService.sAllDownloads.containsKey(url));
        } finally {
            check.stop();
        }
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
