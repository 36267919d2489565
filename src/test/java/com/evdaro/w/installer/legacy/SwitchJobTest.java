package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import com.evdaro.w.installer.BroadcastNotifier;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.SprintIdHome;
import com.evdaro.w.installer.WInstallerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Pack switching on the home screen: choosing an installed pack's cover makes it the active pack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class SwitchJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier check) throws Exception {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(check.getAsBoolean());
    }

    @Test
    public void choosingAPackSwitchesToIt() throws Exception {
        PackInfo pi = new PackInfo();
        pi.id = "com.example.pack";
        pi.name = "Example";
        PackInfo.savePackDetails(app, pi);

        SprintIdHome home = Robolectric.buildActivity(SprintIdHome.class).setup().get();
        AdapterView<?> covers = home.findViewById(R.id.my_packs);
        waitFor(() -> covers.getCount() == 2);
        int pos = ((PackInfo) covers.getItemAtPosition(0)).id.equals(pi.id) ? 0 : 1;
        covers.performItemClick(null, pos, pos);

        waitFor(() -> pi.id.equals(PackInfo.getActivePackInfo(app).id));
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> BroadcastNotifier.ACTION_PACK_ACTIVATED.equals(i.getAction())
                        && pi.id.equals(i.getStringExtra(BroadcastNotifier.EXTRA_PACK_ID))));
    }
}
