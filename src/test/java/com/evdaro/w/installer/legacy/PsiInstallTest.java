package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.TermsAndConditions;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.PsiPackDetails;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.evdaro.w.installer.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

/** PSI install: a free pack's terms are agreed, it is downloaded, installed and reported; a priced one stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class PsiInstallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LegacyStubServer server;

    @Before
    public void start() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the stand-in listens where the settings point (content, meta and download servers)
        server = new LegacyStubServer(Uri.parse(app.getString(R.string.base_psi_url)).getPort());
        Util.setUsingMag(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    static void waitFor(BooleanSupplier check) throws Exception {
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(check.getAsBoolean());
    }

    @Test
    public void freePackIsInstalledFromItsDetails() throws Exception {
        Intent details = new Intent(app, PsiPackDetails.class).setData(Uri.parse("sop://details?product=" + LegacyStubServer.PSI_ID));
        PsiPackDetails screen = Robolectric.buildActivity(PsiPackDetails.class, details).setup().get();
        Button install = screen.findViewById(R.id.button_install);
        waitFor(install::isEnabled);
        install.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PackInstaller.ACTION_INSTALL_FROM_PSI, next.getAction());

        // the pack has terms (it has metadata): the installer asks for them first
        ActivityController<PackInstaller> installer = Robolectric.buildActivity(PackInstaller.class, next).setup();
        Intent termsIntent = shadowOf(installer.get()).getNextStartedActivityForResult().intent;
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, termsIntent).setup().get();
        Button agree = terms.findViewById(R.id.button_agree);
        waitFor(agree::isEnabled);
        agree.performClick();
        shadowOf(installer.get()).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);

        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_DOWNLOAD_FROM_PSI, dl.getAction());
        Robolectric.buildService(DownloadService.class, dl).create().startCommand(0, 1);
        waitFor(() -> DownloadService.getReadyToInstallPack(app, LegacyStubServer.PSI_ID) != null);
        ServicePack sp = DownloadService.getReadyToInstallPack(app, LegacyStubServer.PSI_ID);
        Robolectric.buildActivity(PackInstaller.class, Intent.parseUri(sp.installIntent, 0)).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) != null);
        waitFor(() -> server.notices.contains(Uri.encode("900 Success\r\nExample")));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/psi/dme/getpackinfo?pk=" + LegacyStubServer.PSI_ID)));
    }

    @Test
    public void packTheDownloadServerDoesNotHoldFailsEachTime() throws Exception {
        ServicePack sp = new ServicePack();
        sp.setId("P404");
        sp.setLicenseId("LP404");
        sp.setPurchasedFlag(true);
        // each 404 answer fails the preparation and gives its connection back, so the third does not wait for one
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            try {
                PsiContentManager.prepareForDownload(sp);
                fail();
            } catch (Exception e) {
                assertEquals(app.getString(R.string.digital_lounge_fail), e.getMessage());
            }
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void packWhoseVersionIsKnownIsStillDownloaded() throws Exception {
        ServicePack sp = new ServicePack();
        sp.setId(LegacyStubServer.PSI_ID);
        sp.setTitle("Example");
        sp.setVersion("1.2");
        Intent i = new Intent(app, PackInstaller.class).setAction(PackInstaller.ACTION_INSTALL_FROM_PSI)
                .putExtra(PackInstaller.EXTRA_SERVICE_PACK, sp).putExtra("skipTc", true);
        Robolectric.buildActivity(PackInstaller.class, i).setup();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(DownloadService.ACTION_DOWNLOAD_FROM_PSI, shadowOf(app).getNextStartedService().getAction());
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("getpackinfo")));
    }

    @Test
    public void pricedPackIsNotDownloadedUnpaid() throws Exception {
        ServicePack sp = new ServicePack();
        sp.setId(LegacyStubServer.PAID_ID);
        sp.setTitle("Priced");
        Intent i = new Intent(app, PackInstaller.class).setAction(PackInstaller.ACTION_INSTALL_FROM_PSI)
                .putExtra(PackInstaller.EXTRA_SERVICE_PACK, sp).putExtra("skipTc", true);
        Robolectric.buildActivity(PackInstaller.class, i).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("action=purchase")));
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("/redirect")));
        assertNull(shadowOf(app).getNextStartedService());
    }
}

