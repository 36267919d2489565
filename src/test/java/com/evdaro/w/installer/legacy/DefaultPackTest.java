package com.evdaro.w.installer.legacy;

import static com.evdaro.w.installer.legacy.PsiInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.BootListener;
import com.evdaro.w.installer.service.DefaultPackService;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.VoicemailService;
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

/** Default pack: after start-up on a provisioned device the carrier's pack is found, downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class DefaultPackTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds the services started so far to the map by class name; true when the given one is among them. */
    private boolean started(Map<String, Intent> started, Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
        }
        return started.containsKey(service.getName());
    }

    @Test
    public void carrierPackIsDownloadedAndInstalledAfterStartUp() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        // a provisioned device: it has an NAI (the carrier device library's property 2)
        System.setProperty("com.evdaro.internal.2", "user@example.net");
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.base_psi_url)).getPort());
        try {
            Util.setUsingMag(false);
            // start-up: the stale downloads are cleared, then the first-run and default pack checks run
            app.sendBroadcast(new Intent(BootListener.STALE_DOWNLOADS_CLEARED).setPackage(app.getPackageName()));
            Map<String, Intent> started = new HashMap<>();
            waitFor(() -> started(started, DefaultPackService.class));
            assertTrue(started.containsKey(VoicemailService.class.getName()));

            Robolectric.buildService(DefaultPackService.class, started.get(DefaultPackService.class.getName())).create().startCommand(0, 1);
            waitFor(() -> started(started, DownloadService.class));
            Intent dl = started.get(DownloadService.class.getName());
            assertEquals(LegacyStubServer.PSI_ID, dl.getStringExtra("extra.PSI_PRODUCT_ID"));
            Robolectric.buildService(DownloadService.class, dl).create().startCommand(0, 1);
            waitFor(() -> DownloadService.getReadyToInstallPack(app, LegacyStubServer.PSI_ID) != null);
            ServicePack sp = DownloadService.hasDefaultPackToInstall(app);
            assertNotNull(sp);
            assertEquals("READY_TO_INSTALL", sp.getStatus());

            Intent install = Intent.parseUri(sp.installIntent, 0);
            assertEquals(PackInstaller.ACTION_INSTALL_FROM_BG_DOWNLOAD, install.getAction());
            Robolectric.buildActivity(PackInstaller.class, install).setup();
            waitFor(Preferences::wasDefaultPackInstalled);
            assertNotNull(PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID));
        } finally {
            server.stop();
            System.clearProperty("com.evdaro.internal.2");
        }
    }
}
