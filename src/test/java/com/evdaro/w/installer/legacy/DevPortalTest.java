package com.evdaro.w.installer.legacy;

import static com.evdaro.w.installer.legacy.PsiInstallTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.dev.DevModeHandlerActivity;
import com.evdaro.w.installer.dev.DeveloperPermissions;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Developer mode: the developer portal's answer for a token it issued turns developer mode on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class DevPortalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void portalTokenEnablesDeveloperMode() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.dev_portal_url)).getPort());
        try {
            Intent i = new Intent(app, DevModeHandlerActivity.class).setData(Uri.parse("sop://dev?" + LegacyStubServer.DEV_TOKEN));
            Robolectric.buildActivity(DevModeHandlerActivity.class, i).setup();
            waitFor(() -> new DeveloperPermissions(app).isDeveloperModeEnabled());
            assertTrue(new DeveloperPermissions(app).isAllowedLoadURL());
        } finally {
            server.stop();
        }
    }
}
