package com.evdaro.w.installer.legacy;

import static com.evdaro.w.installer.legacy.PsiInstallTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.receiver.BootListener;
import com.evdaro.w.installer.service.VoicemailService;
import com.evdaro.w.installer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Voicemail: the first boot check starts VoicemailService, which records the current voicemail app.
 * (Without it the service would install assets/voicemail.apk, which the tree lacks, through
 * PackageManager#installPackage, which SDK 35 lacks.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class VoicemailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent voicemail;

    @Test
    public void bootCheckRecordsTheVoicemailApp() throws Exception {
        PackageInfo vm = new PackageInfo();
        vm.packageName = "com.evdaro.voicemail";
        vm.versionCode = VoicemailService.VOICEMAIL_VERSION;
        shadowOf(app.getPackageManager()).installPackage(vm);

        app.sendBroadcast(new Intent(BootListener.STALE_DOWNLOADS_CLEARED).setPackage(app.getPackageName()));
        waitFor(() -> {
            for (Intent i; voicemail == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                voicemail = VoicemailService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return voicemail != null;
        });
        assertFalse(Util.isVoicemailInstalled());
        Robolectric.buildService(VoicemailService.class, voicemail).create().startCommand(0, 1);
        assertTrue(Util.isVoicemailInstalled());
    }
}
