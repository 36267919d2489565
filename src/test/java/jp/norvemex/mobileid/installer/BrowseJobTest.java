package jp.norvemex.mobileid.installer;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.nextScreen;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: browse the catalog on the home screen and view a pack's details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class BrowseJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void catalogListsTheServersPacksAndDetailsShowOne() throws Exception {
        server = PackInstallJobTest.provisionedPhone();

        Activity home = Robolectric.buildActivity(MobileIdHomeActivity.class).setup().get();
        // The pack list follows the switcher and the folder bar's placeholder.
        LinearLayout packs = ((ViewGroup) home.findViewById(R.id.custom_view)).getChildAt(2).findViewById(R.id.pack_list);
        runUntil(() -> packs.getChildCount() > 0);
        packs.getChildAt(0).performClick();
        Activity details = Robolectric.buildActivity(MtsPackDetails.class, nextScreen(MtsPackDetails.class)).setup().get();

        assertEquals("Sports", details.getActionBar().getTitle());
        assertTrue(shadowOf((WebView) details.findViewById(R.id.pack_desc)).getLastLoadDataWithBaseURL().data.contains("Sports pack"));
    }
}
