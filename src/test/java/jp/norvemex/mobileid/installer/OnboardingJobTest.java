package jp.norvemex.mobileid.installer;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.nextScreen;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.storedVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsPackDetailsFromSchemeActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.stub.MtsStubServer;

/**
 * Jobs: onboarding (core pack with the terms of service, default pack), the core pack's update, accepting the terms of service, a deep link
 * to a pack, switching the home screen to a pack and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class OnboardingJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The first start of the launcher screen; returns it once both packs are reported installed. */
    private Activity onboard() throws Exception {
        server = PackInstallJobTest.provisionedPhone();
        Activity screen = Robolectric.buildActivity(DefaultConfigurationActivtiy.class).setup().get();
        runUntil(() -> server.reports.size() > 1);
        return screen;
    }

    @Test
    public void firstStartInstallsCoreAndDefaultPacks() throws Exception {
        Activity screen = onboard();

        assertTrue(screen.isFinishing());
        assertTrue(server.reports.toString(), server.reports.get(0).contains("\"pckId\":\"" + MtsStubServer.CORE_PACK_ID + "\",\"statusCode\":100")
                && server.reports.get(1).contains("\"pckId\":\"" + MtsStubServer.DEFAULT_PACK_ID + "\",\"statusCode\":100"));
        assertTrue(Preferences.wasDefaultPackInstalled());
        assertNotNull(PackCPHelper.loadPackDetails(screen, MtsStubServer.DEFAULT_PACK_ID));
        assertEquals(MtsStubServer.TOS, Util.getDefaultTerms());
    }

    @Test
    public void defaultPackWithoutAnIconIsInstalledToo() throws Exception {
        server = PackInstallJobTest.provisionedPhone();
        server.packs.put("50", server.pack("50", "Plain", "1", "switchable\",\"isDefault\":\"true", "",
                server.homeContent("51", "home.png", "wallpaper", "")).replaceFirst("\"icon\":\\[[^]]*]", "\"icon\":[]"));

        Robolectric.buildActivity(DefaultConfigurationActivtiy.class).setup();
        runUntil(() -> server.reports.size() > 1);

        assertTrue(server.reports.toString(), server.reports.get(1).contains("\"pckId\":\"50\",\"statusCode\":100"));
    }

    @Test
    public void updateCheckInstallsTheServersNewerCorePack() throws Exception {
        Activity screen = onboard();
        // The user has accepted the terms of service (as its screen does; another test walks it).
        Preferences.setTosUpdateFlag(false);
        server.coreVersion = "4";

        // As the home screen starts it on each creation.
        screen.startService(new Intent(screen, MtsPackUpdateService.class).putExtra(MtsPackUpdateService.EXTRA_IS_MANUAL_UPDATE, true));
        runUntil(() -> "4".equals(storedVersion(screen, MtsStubServer.CORE_PACK_ID)));
        // The daily alarm then sends the report.
        screen.startService(new Intent(screen, ReportStatusConsumerService.class));
        runUntil(() -> server.reports.size() > 2);

        assertEquals("4", PackCPHelper.loadPackDetails(screen, MtsStubServer.CORE_PACK_ID).version);
        assertTrue(server.reports.toString(), server.reports.get(2).contains("\"pckId\":\"" + MtsStubServer.CORE_PACK_ID + "\",\"statusCode\":120"));
    }

    @Test
    public void termsOfServiceAreAcceptedOnceThenHomeOpens() throws Exception {
        onboard();

        Robolectric.buildActivity(DefaultConfigurationActivtiy.class).setup();
        Activity terms = Robolectric.buildActivity(TermsOfServices.class, nextScreen(TermsOfServices.class)).setup().get();
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.tos_webview)).getLastLoadDataWithBaseURL().data
                .contains(MtsStubServer.TOS));
        terms.findViewById(R.id.tos_accept_button).performClick();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextScreen(WelcomeActivity.class)).setup().get();
        welcome.findViewById(R.id.next).performClick();
        assertTrue(welcome.isFinishing());

        Robolectric.buildActivity(DefaultConfigurationActivtiy.class).setup();
        nextScreen(MobileIdHomeActivity.class);
    }

    @Test
    public void deepLinkOpensThePacksDetails() throws Exception {
        onboard();
        Preferences.setFirstLaunch(false);

        // No scheme is named in the tree: any link with the packid parameter.
        Robolectric.buildActivity(MtsPackDetailsFromSchemeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mobileid://pack?packid=" + MtsStubServer.PACK_ID))).setup();
        ServicePackMts pack = (ServicePackMts) nextScreen(MtsPackDetails.class).getSerializableExtra("sp");
        assertEquals("Sports", pack.getTitle());
    }

    @Test
    public void switcherMakesTheDefaultPackTheHomeScreensPack() throws Exception {
        onboard();
        Preferences.setFirstLaunch(false);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("HOME", DownloadCPHelper.getActivePackInfo(context).id);

        Activity home = Robolectric.buildActivity(MobileIdHomeActivity.class).setup().get();
        ViewGroup pages = home.findViewById(R.id.view_pager);
        runUntil(() -> pages.getChildCount() > 0);
        PackInstallJobTest.Wallpapers.current = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        pages.getChildAt(0).performClick();
        runUntil(() -> PackInstallJobTest.Wallpapers.current.getWidth() == 1);

        assertEquals(MtsStubServer.DEFAULT_PACK_ID, DownloadCPHelper.getActivePackInfo(context).id);
        assertEquals(1, PackInstallJobTest.Wallpapers.current.getWidth());
    }

    @Test
    public void switcherSwitchesToAnotherPackAndBack() throws Exception {
        server = PackInstallJobTest.provisionedPhone();
        Preferences.setFirstLaunch(false);
        Context context = RuntimeEnvironment.getApplication();
        for (String id : new String[] {"40", "41"}) {
            server.packs.put(id, server.pack(id, id.equals("40") ? "Harbor" : "Meadow", "1", "switchable", "",
                    server.homeContent(id + "1", "home.png", "wallpaper", "")));
            PackInstallJobTest.installPack(server, server.packs.get(id));
        }

        PackInstallJobTest.Wallpapers.current = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Meadow, Harbor, then Meadow again: a switch closes the home screen, which the user opens again.
        for (String id : new String[] {"41", "40", "41"}) {
            Activity home = Robolectric.buildActivity(MobileIdHomeActivity.class).setup().get();
            ViewPager pages = home.findViewById(R.id.view_pager);
            runUntil(() -> pages.getChildCount() > 1);
            View page = null;
            for (int i = 0; i < pages.getChildCount(); i++) {
                page = id.equals(((PackInfo) pages.getChildAt(i).getTag()).id) ? pages.getChildAt(i) : page;
            }
            // Swiped to the pack's page ("n of m"), then tapped.
            pages.setCurrentItem(Integer.parseInt(((TextView) page.findViewById(R.id.pack_number)).getText().toString().split(" ")[0]) - 1);
            page.performClick();
            runUntil(() -> home.isFinishing() && id.equals(DownloadCPHelper.getActivePackInfo(context).id));

            assertEquals(id, DownloadCPHelper.getActivePackInfo(context).id);
        }
        assertEquals(1, PackInstallJobTest.Wallpapers.current.getWidth());
    }
}
