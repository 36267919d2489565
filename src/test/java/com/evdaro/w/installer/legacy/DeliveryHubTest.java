package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.delivery.DeliveryHub;
import com.evdaro.w.installer.delivery.DeliveryRequest;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Delivery requests: DeliveryHub posts a request code to the delivery server and starts the download of its pack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class DeliveryHubTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestCodeStartsItsPackDownload() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.delivery_url_wsed)).getPort());
        // the device's MDN, as the carrier device library gives it
        System.setProperty("com.evdaro.internal.1", "5550100");
        try {
            // the request code is the query of the data the screen is started with
            Intent i = new Intent(app, DeliveryHub.class).setData(Uri.parse("sop://delivery?D7"));
            Robolectric.buildActivity(DeliveryHub.class, i).setup();
            Intent dl = null;
            for (int n = 0; n < 100 && dl == null; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                dl = shadowOf(app).getNextStartedService();
            }
            assertEquals("[{\"m\":\"5550100\",\"r\":\"D7\"}]", server.deliveryRequests.toString());
            assertNotNull(dl);
            assertEquals("com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST", dl.getAction());
            DeliveryRequest req = dl.getParcelableExtra(DeliveryRequest.class.getName());
            assertEquals("D7", req.deliveryID);
            assertEquals(server.url("/pack.spk"), req.url);
        } finally {
            System.clearProperty("com.evdaro.internal.1");
            server.stop();
        }
    }
}
