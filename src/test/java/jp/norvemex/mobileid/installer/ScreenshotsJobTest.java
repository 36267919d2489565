package jp.norvemex.mobileid.installer;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.nextScreen;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: a pack's details show its screenshots from the server; a tap opens them full size, in their set order. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void detailsShowTheServersScreenshotsAndATapOpensThemInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = PackInstallJobTest.provisionedPhone();

        // As the catalog opens a pack it lists.
        MtsPackDetails details = Robolectric.buildActivity(MtsPackDetails.class, new Intent(context, MtsPackDetails.class).putExtra("sp",
                MtsServicePackParser.parseFirstPack(new Gson().fromJson(server.packList(), MtsPackListGson.class), context))).setup().get();
        ListView list = details.findViewById(R.id.list_of_pack_details);
        ViewGroup shots = null;
        for (int i = 0; shots == null; i++) {
            shots = list.getAdapter().getView(i, null, list).findViewById(R.id.llScreenshot);
        }
        ViewGroup thumbnails = shots;
        runUntil(() -> thumbnails.getChildAt(1).findViewById(R.id.ivScreenshot).getVisibility() == View.VISIBLE);
        thumbnails.getChildAt(1).findViewById(R.id.ivScreenshot).performClick();
        Intent open = nextScreen(ScreenshotViewer.class);
        ViewGroup pages = Robolectric.buildActivity(ScreenshotViewer.class, open).setup().get().findViewById(R.id.workspace);
        runUntil(() -> pages.getChildAt(0).findViewById(R.id.screen).getVisibility() == View.VISIBLE
                && pages.getChildAt(1).findViewById(R.id.screen).getVisibility() == View.VISIBLE);

        assertEquals(2, thumbnails.getChildCount());
        assertEquals(Arrays.asList(server.url() + MtsStubServer.SHOT_PATH + "1.png", server.url() + MtsStubServer.SHOT_PATH + "2.png"),
                open.getSerializableExtra(ScreenshotViewer.EXTRAS_URLS));
        assertEquals(1, open.getIntExtra(ScreenshotViewer.EXTRAS_INDX, 0));
        assertEquals(2, pages.getChildCount());
        assertEquals(View.VISIBLE, pages.getChildAt(1).findViewById(R.id.screen).getVisibility());
    }
}
