package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: a search from the catalog lists the server's matching packs. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a search against the stand-in pack server, as the catalog's search box does. */
    private MtsSearchActivity search(String query) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new MtsStubServer(false);
        ConfigItems.setValue("chargeHostName", server.url());
        ConfigItems.setValue("nonChargeHostName", server.url());
        return Robolectric.buildActivity(MtsSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).setClass(context, MtsSearchActivity.class)
                        .putExtra(SearchManager.QUERY, query)).setup().get();
    }

    @Test
    public void searchListsMatchingPacks() throws Exception {
        MtsSearchActivity activity = search("Sports");
        ListView list = activity.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(MtsStubServer.PACK_ID, ((ServicePack) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void packThatCannotBeListedLeavesTheNextPackListed() throws Exception {
        MtsSearchActivity activity = search("Rain");
        TextView progress = activity.findViewById(R.id.action_bar_progress_title);
        long end = System.currentTimeMillis() + 10000;
        while (!progress.getText().toString().equals(activity.getString(R.string.search_complete_msg))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        // A reply of two packs; the first one's app needs the camera permission, which this app does not ask for.
        String needsCamera = server.pack("70", "Meadow", "1", "contentonly", "", server.homeContent("71", "stubapp.apk", "application",
                "\"package\":\"" + MtsStubServer.APP_PACKAGE + "\",\"requiresPermission\":[\"android.permission.CAMERA\"]"));
        Message reply = Message.obtain(null, MtsSearchActivity.WHAT_SEARCH_SUCCESS);
        reply.getData().putString(MtsSearchActivity.SEARCH_RESULT,
                needsCamera.replaceFirst("]}$", "," + server.packList().substring("{\"packList\":[".length())));
        activity.mClientMessenger.send(reply);
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(MtsStubServer.PACK_ID, ((ServicePack) list.getAdapter().getItem(0)).getId());
    }
}
