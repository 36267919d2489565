package com.evdaro.w.installer.legacy;

import static com.evdaro.w.installer.legacy.PsiInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.RssPackBrowser;
import com.evdaro.w.installer.RssPackDetails;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.delivery.TermsAndConditions;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** RSS catalog install: the catalog's pack opens, its terms are agreed and its download starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class RssInstallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void catalogPackIsDownloadedAfterItsTerms() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LegacyStubServer server = new LegacyStubServer(0);
        try {
            Robolectric.buildActivity(RssPackBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/rss")))).setup();
            // a catalog of one pack opens that pack's page at once
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent details = shadowOf(app).getNextStartedActivity();
            assertEquals(RssPackDetails.class.getName(), details.getComponent().getClassName());
            RssPackDetails page = Robolectric.buildActivity(RssPackDetails.class, details).setup().get();
            page.findViewById(R.id.button_install).performClick();

            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(PackInstaller.ACTION_INSTALL_FROM_URL, install.getAction());
            assertEquals(server.url("/pack.spk"), install.getDataString());
            ActivityController<PackInstaller> installer = Robolectric.buildActivity(PackInstaller.class, install).setup();
            Intent termsIntent = shadowOf(installer.get()).getNextStartedActivityForResult().intent;
            TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, termsIntent).setup().get();
            terms.findViewById(R.id.button_agree).performClick();
            shadowOf(installer.get()).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);

            Intent dl = shadowOf(app).getNextStartedService();
            assertEquals(DownloadService.ACTION_DOWNLOAD_FROM_URL, dl.getAction());
            assertEquals(server.url("/pack.spk"), dl.getStringExtra("extra.PACK_URL"));
            assertEquals("Example", dl.getStringExtra("extra.PACK_NAME"));
        } finally {
            server.stop();
        }
    }
}
