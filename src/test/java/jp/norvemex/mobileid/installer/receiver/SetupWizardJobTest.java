package jp.norvemex.mobileid.installer.receiver;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: setup-wizard integration — ACTION_DOWNLOAD fetches the core and default packs, ACTION_INSTALL installs the default pack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class SetupWizardJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadThenInstallActionsInstallTheDefaultPack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = PackInstallJobTest.provisionedPhone();

        context.sendBroadcast(new Intent("com.evdaro.id.ACTION_DOWNLOAD").setPackage(context.getPackageName()));
        runUntil(() -> {
            ServicePack staged = DownloadCPHelper.getDownloadingDefaultPack(context);
            return staged != null && "READY_TO_INSTALL".equals(staged.getStatus());
        });
        assertTrue(server.paths.toString(), server.paths.contains("GET " + MtsStubServer.WALLPAPER_PATH));
        assertTrue(!Preferences.wasDefaultPackInstalled());

        context.sendBroadcast(new Intent("com.evdaro.id.ACTION_INSTALL").setPackage(context.getPackageName()));
        runUntil(() -> server.reports.stream().anyMatch(r -> r.contains("\"pckId\":\"" + MtsStubServer.DEFAULT_PACK_ID + "\"")));

        assertTrue(server.reports.toString(), server.reports.stream().anyMatch(
                r -> r.contains("\"pckId\":\"" + MtsStubServer.DEFAULT_PACK_ID + "\",\"statusCode\":100")));
        assertTrue(Preferences.wasDefaultPackInstalled());
    }
}
