package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.PackRemover;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Installing packs from a URL (through the stand-in) or a file, and removing one with its content. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class InstallJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LegacyStubServer server;

    @Before
    public void start() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        server = new LegacyStubServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Idles the main looper until the check holds (the jobs run on their own threads). */
    private static void waitFor(java.util.function.BooleanSupplier check) throws Exception {
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(check.getAsBoolean());
    }

    @Test
    public void packFromUrlIsDownloadedInstalledAndListed() throws Exception {
        String url = server.url("/pack.spk");
        Intent i = new Intent(PackInstaller.ACTION_INSTALL_FROM_URL, Uri.parse(url));
        i.putExtra("packName", "Example");
        Robolectric.buildActivity(PackInstaller.class, i).setup();

        // the installer hands the download to the service, which offers the install when done
        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals("com.evdaro.action.DOWNLOAD_FROM_URL", dl.getAction());
        Robolectric.buildService(DownloadService.class, dl).create().startCommand(0, 1);
        waitFor(() -> DownloadService.getReadyToInstallPack(app, url) != null);
        ServicePack sp = DownloadService.getReadyToInstallPack(app, url);

        Robolectric.buildActivity(PackInstaller.class, Intent.parseUri(sp.installIntent, 0)).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) != null);
        PackInfo listed = PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID);
        assertEquals("Example", listed.name);
        assertEquals(url, listed.srcUrl);
        waitFor(() -> LegacyStubServer.PACK_ID.equals(PackInfo.getActivePackInfo(app).id));
    }

    @Test
    public void packFromFileIsInstalledThenRemovedWithItsContent() throws Exception {
        File spk = new File(Environment.getExternalStorageDirectory(), "example.spk");
        Files.write(spk.toPath(), LegacyStubServer.spk());
        Intent i = new Intent(PackInstaller.ACTION_INSTALL_FROM_FILE, Uri.fromFile(spk)).putExtra("packName", "Example");
        Robolectric.buildActivity(PackInstaller.class, i).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) != null);
        assertEquals("file://" + spk.getPath(), PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID).srcUrl);
        File wallpaper;
        try (Cursor c = app.getContentResolver().query(ContentProvider.URI, new String[] {"path"},
                "packId=? AND itemType=2", new String[] {LegacyStubServer.PACK_ID}, null)) {
            assertTrue(c.moveToFirst());
            wallpaper = new File(c.getString(0));
        }
        assertTrue(wallpaper.exists());

        Intent remove = new Intent(app, PackRemover.class).putExtra(PackRemover.EXTRA_PACK_ID, LegacyStubServer.PACK_ID);
        Robolectric.buildActivity(PackRemover.class, remove).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) == null);
        assertFalse(wallpaper.exists());
    }
}
