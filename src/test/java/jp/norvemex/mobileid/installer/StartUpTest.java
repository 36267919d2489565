package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;

/** The pack installer's start-up: logger, config items, launcher strategy, daily report alarm and service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class StartUpTest {

    @Test
    public void startUpLoadsDefaultConfigAndCompletes() {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(WInstallerApp.PREF_INIT_COMPLETE, false));
        assertEquals("keepaliveresponse", ConfigItems.getValue("keepAliveResponse"));
        assertEquals("com.android.launcher2.Launcher",
                WInstallerApp.getLauncherStrategy().getComponentName().getClassName());
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ReportStatusConsumerService.class.getName())));
        assertTrue(Preferences.getNextSendReportTime() > System.currentTimeMillis());
    }
}
