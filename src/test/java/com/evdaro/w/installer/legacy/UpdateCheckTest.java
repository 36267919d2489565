package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evdaro.id.updater.UpdaterService;
import com.evdaro.w.installer.UpdaterClient;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/** Self-update check: a newer version of this program in latest.json opens the updater screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class UpdateCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newerVersionOpensTheUpdater() throws Exception {
        // the stand-in listens where assets/updater.properties points
        Properties props = new Properties();
        try (InputStream is = app.getAssets().open("updater.properties")) {
            props.load(is);
        }
        LegacyStubServer server = new LegacyStubServer(URI.create(props.getProperty("update.base.url")).getPort());
        try {
            Robolectric.buildService(UpdaterService.class, new Intent(app, UpdaterService.class)).create().startCommand(0, 1);
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(next);
            assertEquals(UpdaterClient.class.getName(), next.getComponent().getClassName());
            assertEquals(UpdaterClient.ACTION_INTERACTIVE_UPDATE, next.getAction());
        } finally {
            server.stop();
        }
    }
}
