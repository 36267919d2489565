package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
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

/** Keyword lookup: the delivery server's request for a keyword starts the download of its pack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class KeywordLookupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keywordRequestStartsItsPackDownload() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.delivery_url_keyword)).getPort());
        try {
            // the advanced setting: straight to the servers, not through the carrier's proxy
            Util.setUsingMag(false);
            Bundle appData = new Bundle();
            appData.putBoolean("SearchPSI", false);
            Intent i = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                    .putExtra(SearchManager.QUERY, "example").putExtra(SearchManager.APP_DATA, appData);
            Robolectric.buildActivity(SearchActivity.class, i).setup();
            Intent dl = null;
            for (int n = 0; n < 100 && dl == null; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                dl = shadowOf(app).getNextStartedService();
            }
            assertNotNull(dl);
            assertEquals("com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST", dl.getAction());
            DeliveryRequest req = dl.getParcelableExtra(DeliveryRequest.class.getName());
            assertEquals("D7", req.deliveryID);
            assertEquals(server.url("/pack.spk"), req.url);
        } finally {
            server.stop();
        }
    }
}
