package jp.norvemex.mobileid.installer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: the daily alarm's ReportStatusConsumerService sends the statuses persisted so far. */
@RunWith(RobolectricTestRunner.class)
public class StatusReportJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dailyAlarmSendsPersistedStatuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new MtsStubServer(false);
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.telephony.TelephonyManager.class))
                .setDeviceId("990000862471854");
        ConfigItems.setValue("chargeHostName", server.url());
        ConfigItems.setValue("nonChargeHostName", server.url());
        ReportStatusHelper helper = ReportStatusHelper.getInstance("12");
        helper.addAndCreateStatus("12", null, ReportStatusHelper.Type.PACK, "3", "installed", 100);
        helper.produceConsumableWork(null);

        Intent alarm = new Intent(context, ReportStatusConsumerService.class)
                .putExtra(ReportStatusConsumerService.SET_ALARM, true);
        Robolectric.buildIntentService(ReportStatusConsumerService.class, alarm).create().handleIntent();
        long end = System.currentTimeMillis() + 10000;
        while (server.reports.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(1, server.reports.size());
        String report = server.reports.get(0);
        assertTrue(report, report.contains("\"pckId\":\"12\"") && report.contains("\"statusCode\":100")
                && report.contains("\"type\":\"PCK\""));
        assertTrue(server.paths.contains("POST /drm/v1/device/" + MtsStubServer.CONTEXT_ID + "/status"));
    }
}
