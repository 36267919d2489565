package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.delivery.DeliveryHub;
import com.evdaro.w.installer.delivery.DeliveryRequest;
import com.evdaro.w.installer.delivery.SearchActivity;
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.evdaro.w.installer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Keyword lookup and delivery requests: the delivery server's request for a keyword, or for a request code
 * DeliveryHub posts, starts the download of its pack; a keyword the server does not hold finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class KeywordLookupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keywordRequestStartsItsPackDownload() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.delivery_url_keyword)).getPort());
        server.keywords.put("tones", "D8");
        server.deliveries.put("D8", "Tones");
        try {
            // the advanced setting: straight to the servers, not through the carrier's proxy
            Util.setUsingMag(false);
            search("Tones");
            assertDownloadStarted(server, "D8");
            TextView desc = search("nothing").findViewById(R.id.search_desc);
            PsiInstallTest.waitFor(() -> app.getString(R.string.search_notfound_msg, "nothing").equals(desc.getText().toString()));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop();
        }
    }

    @Test
    public void requestCodeStartsItsPackDownload() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.delivery_url_wsed)).getPort());
        // the device's MDN, as the carrier device library gives it
        System.setProperty("com.evdaro.internal.1", "5550100");
        try {
            // the request code is the query of the data the screen is started with
            Robolectric.buildActivity(DeliveryHub.class, new Intent(app, DeliveryHub.class).setData(Uri.parse("sop://delivery?D7"))).setup();
            assertDownloadStarted(server, "D7");
            assertEquals("[{\"m\":\"5550100\",\"r\":\"D7\"}]", server.deliveryRequests.toString());
        } finally {
            System.clearProperty("com.evdaro.internal.1");
            server.stop();
        }
    }

    /** Keyword lookup only, not PSI search. */
    private SearchActivity search(String keyword) {
        Bundle appData = new Bundle();
        appData.putBoolean("SearchPSI", false);
        Intent i = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, keyword).putExtra(SearchManager.APP_DATA, appData);
        return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
    }

    private void assertDownloadStarted(LegacyStubServer server, String id) throws InterruptedException {
        Intent dl = null;
        for (int n = 0; n < 100 && dl == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            dl = shadowOf(app).getNextStartedService();
        }
        assertNotNull(dl);
        assertEquals("com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST", dl.getAction());
        DeliveryRequest req = dl.getParcelableExtra(DeliveryRequest.class.getName());
        assertEquals(id, req.deliveryID);
        assertEquals(server.url("/pack.spk"), req.url);
    }
}
