package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.delivery.DeliveryStatus;
import com.evdaro.w.installer.delivery.ReportPostService;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Delivery status reports: a finished delivery is posted to the report server and dropped once accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class ReportJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int deliveryRows() {
        try (Cursor c = app.getContentResolver().query(ContentProvider.URI_DELIVERY, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void finishedDeliveryIsReportedAndDropped() throws Exception {
        // the stand-in listens where the setting points
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.delivery_url_report)).getPort());
        try {
            DeliveryStatus.updateRecord(app, "D1", DeliveryState.SUCESS_INSTALL, null, true);
            Intent report = null;
            for (int i = 0; i < 100 && report == null; i++) {
                Thread.sleep(50);
                report = shadowOf(app).getNextStartedService();
            }
            assertEquals(ReportPostService.class.getName(), report.getComponent().getClassName());
            Robolectric.buildService(ReportPostService.class, report).create().startCommand(0, 1);
            for (int i = 0; i < 100 && deliveryRows() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(1, server.reports.size());
            JSONObject json = new JSONObject(server.reports.get(0));
            assertEquals("D1", json.getString("id"));
            assertEquals(String.valueOf(DeliveryState.SUCESS_INSTALL.getCode()), json.getString("s"));
            assertEquals(0, deliveryRows());
        } finally {
            server.stop();
        }
    }
}
