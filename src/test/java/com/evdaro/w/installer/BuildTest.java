package com.evdaro.w.installer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void resourcesOfTheThreePackagesShareOneTable() {
        Application app = RuntimeEnvironment.getApplication();
        // UserResponseActivity compares a view id with this raw number
        assertEquals(0x7f08004e, R.id.btn_footer_Positive);
        assertEquals(R.id.btn_footer_Positive, jp.norvemex.mobileid.installer.R.id.btn_footer_Positive);
        assertEquals(R.string.app_name, com.evdaro.ms.smf.R.string.app_name);
        assertEquals("com.evdaro.w.installer", app.getPackageName());
    }
}
