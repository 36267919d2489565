package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evdaro.w.installer.SprintIdHome;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.service.TestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Test hooks: TestService opens the pack switcher and turns its home alias on and off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class TestHooksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void hook(String action) throws Exception {
        Robolectric.buildService(TestService.class, new Intent(action)).create().startCommand(0, 1);
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void hooksLaunchAndToggleTheSwitcher() throws Exception {
        hook(TestService.ACTION_LAUNCH_ID);
        assertEquals(SprintIdHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ComponentName fake = new ComponentName(app, app.getPackageName() + ".SprintIdHomeFake");
        hook(TestService.ACTION_ENABLE_ID);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(fake));
        hook(TestService.ACTION_DISABLE_ID);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(fake));
    }
}
