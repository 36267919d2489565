package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.receiver.InstallAPKReceiver;
import com.evdaro.w.installer.service.UpdateShortcutsService;
import com.evdaro.w.installer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** .vpl stubs: when the full app arrives, its stub app and the stub's ID favorite are removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class StubReplaceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fullAppReplacesItsStub() throws Exception {
        android.content.pm.PackageInfo stub = new android.content.pm.PackageInfo();
        stub.packageName = "com.example.app.vpl";
        shadowOf(app.getPackageManager()).installPackage(stub);
        shadowOf(app.getPackageManager()).setPackagesForUid(10100, "com.example.app");
        ContentValues fav = new ContentValues();
        fav.put("packId", "P1");
        fav.put("intent", "#Intent;component=com.example.app.vpl/.Stub;end");
        app.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, fav);

        // the full app is installed: the receiver schedules the stub's replacement
        new InstallAPKReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"))
                .putExtra(Intent.EXTRA_UID, 10100));
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        Intent replace = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateShortcutsService.class.getName(), replace.getComponent().getClassName());

        // the service waits for the platform's answer to the stub's removal, which comes on another thread
        UpdateShortcutsService service = Robolectric.buildService(UpdateShortcutsService.class, replace).create().get();
        Thread t = new Thread(() -> service.onStartCommand(replace, 0, 1));
        t.start();
        while (t.isAlive()) {
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            t.join(200);
        }
        assertFalse(Util.hasInstall("com.example.app.vpl", app));
        try (Cursor c = app.getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES, null, "intent LIKE ?",
                new String[] {"%.vpl%"}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
