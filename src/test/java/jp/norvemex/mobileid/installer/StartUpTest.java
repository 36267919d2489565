package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.util.ConfigItems;

/** The pack installer's start-up: logger, config items from the bundled defaults, housekeeping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class StartUpTest {

    @Test
    public void startUpLoadsDefaultConfigAndCompletes() {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(WInstallerApp.PREF_INIT_COMPLETE, false));
        assertEquals("keepaliveresponse", ConfigItems.getValue("keepAliveResponse"));
    }
}
