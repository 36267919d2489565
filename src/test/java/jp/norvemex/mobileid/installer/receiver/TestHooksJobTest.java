package jp.norvemex.mobileid.installer.receiver;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.service.TestService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: test hooks — a RUN_TEST broadcast with the secret has the default pack installed again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class TestHooksJobTest {

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void runTestBroadcastReinstallsTheDefaultPack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = PackInstallJobTest.provisionedPhone();

        context.sendBroadcast(new Intent(TestReceiver.INTENT_RUN_TEST).setPackage(context.getPackageName())
                .putExtra("secret", "sprint").putExtra(TestReceiver.EXTRA_TEST_ACTION, TestService.ACTION_DEFAULT_PACK));
        runUntil(() -> !server.reports.isEmpty());

        assertTrue(server.reports.toString(), server.reports.get(0).contains("\"pckId\":\"" + MtsStubServer.DEFAULT_PACK_ID + "\",\"statusCode\":100"));
        assertTrue(Preferences.wasDefaultPackInstalled());
    }
}
