package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;

import com.evdaro.installer.stub.RowsProvider;
import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.PackDetails;
import com.evdaro.w.installer.PackRemover;
import com.evdaro.w.installer.PackUninstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.dev.DeveloperLanding;
import com.evdaro.w.installer.dev.DeveloperPermissions;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.service.InstallerService;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Installing packs (wallpaper, ringtone, app) from a URL (through the stand-in) or a file (from the developer tools), and removing one with its content from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class InstallJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LegacyStubServer server;

    @Before
    public void start() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        server = new LegacyStubServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Idles the main looper until the check holds (the jobs run on their own threads). */
    /** The pack's page removes it: confirmed, its content checked and removed, then the pack. */
    static void removeFromItsPage(Application app, String packId) throws Exception {
        PackDetails details = Robolectric.buildActivity(PackDetails.class, new Intent(app, PackDetails.class)
                .putExtra(PackRemover.EXTRA_PACK_ID, packId)).setup().get();
        details.findViewById(R.id.button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent partial = shadowOf(details).getNextStartedActivityForResult().intent;
        PackUninstaller content = Robolectric.buildActivity(PackUninstaller.class, partial).setup().get();
        waitFor(() -> content.findViewById(R.id.button_next).isShown());
        content.findViewById(R.id.button_next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(content::isFinishing);
        shadowOf(details).receiveResult(partial, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        Robolectric.buildActivity(PackRemover.class, shadowOf(details).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, packId) == null);
    }

    private static void waitFor(java.util.function.BooleanSupplier check) throws Exception {
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(check.getAsBoolean());
    }

    @Test
    public void packFromUrlIsDownloadedInstalledAndListed() throws Exception {
        String url = server.url("/pack.spk");
        Intent i = new Intent(PackInstaller.ACTION_INSTALL_FROM_URL, Uri.parse(url));
        i.putExtra("packName", "Example");
        Robolectric.buildActivity(PackInstaller.class, i).setup();

        // the installer hands the download to the service, which offers the install when done
        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals("com.evdaro.action.DOWNLOAD_FROM_URL", dl.getAction());
        Robolectric.buildService(DownloadService.class, dl).create().startCommand(0, 1);
        waitFor(() -> DownloadService.getReadyToInstallPack(app, url) != null);
        ServicePack sp = DownloadService.getReadyToInstallPack(app, url);

        Robolectric.buildActivity(PackInstaller.class, Intent.parseUri(sp.installIntent, 0)).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) != null);
        PackInfo listed = PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID);
        assertEquals("Example", listed.name);
        assertEquals(url, listed.srcUrl);
        waitFor(() -> LegacyStubServer.PACK_ID.equals(PackInfo.getActivePackInfo(app).id));
    }

    /** The file of the pack's item of the given type (1 ringtone, 2 wallpaper) that the installer registered. */
    private File item(int itemType) {
        try (Cursor c = app.getContentResolver().query(ContentProvider.URI, new String[] {"path"},
                "packId=? AND itemType=?", new String[] {LegacyStubServer.PACK_ID, String.valueOf(itemType)}, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(0));
        }
    }

    @Test
    public void packFromFileIsInstalledThenRemovedWithItsContent() throws Exception {
        RowsProvider media = Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        // a developer allowed to load packs from storage picks the .spk in the SprintID folder
        new DeveloperPermissions(app).loadFromJSON("{\"lSd\":true,\"tLive\":" + (System.currentTimeMillis() + 86400000L) + "}", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File spk = new File(Environment.getExternalStorageDirectory(), "SprintID/example.spk");
        spk.getParentFile().mkdirs();
        Files.write(spk.toPath(), LegacyStubServer.spk());
        Robolectric.buildActivity(DeveloperLanding.class).setup().get().findViewById(R.id.load_sd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PackInstaller.ACTION_INSTALL_FROM_FILE, i.getAction());
        Robolectric.buildActivity(PackInstaller.class, i).setup();
        waitFor(() -> PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID) != null);
        assertEquals("file://" + spk.getPath(), PackInfo.loadPackDetails(app, LegacyStubServer.PACK_ID).srcUrl);
        File wallpaper = item(2);
        assertTrue(wallpaper.exists());
        // the ringtone is extracted, added to the media store as a ringtone and made the default one
        File ringtone = item(1);
        assertTrue(ringtone.length() > 44);
        ContentValues tone = media.rows.get(0);
        assertEquals("Chime", tone.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ringtone.getPath(), tone.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(tone.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // the pack's page (as the packs list opens it) removes the active pack: its content is checked
        // for removal, confirmed, and the pack removed
        removeFromItsPage(app, LegacyStubServer.PACK_ID);
        assertFalse(wallpaper.exists());
        assertFalse(ringtone.exists());
    }

    @Test
    public void packWhoseLastAppTheHostCannotInstallStillFinishes() throws Exception {
        File spk = new File(Environment.getExternalStorageDirectory(), "app.spk");
        Files.write(spk.toPath(), LegacyStubServer.spk(LegacyStubServer.apk()));
        Intent i = new Intent(PackInstaller.ACTION_INSTALL_FROM_FILE, Uri.fromFile(spk)).putExtra("packName", "Example");
        Robolectric.buildActivity(PackInstaller.class, i).setup();
        // the app is extracted and shown as installing; PackageManager#installPackage is missing on
        // SDK 35, so the installer removes the extracted file, as after any failed install call
        waitFor(() -> removed() != null);
        assertEquals(new File(app.getFilesDir(), "stub.apk").getPath(), removed());
        assertFalse(new File(removed()).exists());
        // no install observer answers for that last app: the installer configures the home screen itself
        waitFor(() -> LegacyStubServer.PACK_ID.equals(PackInfo.getActivePackInfo(app).id));
    }

    @Test
    public void packWhoseLayoutCannotBeReadIsNotShownInstalled() throws Exception {
        File spk = new File(Environment.getExternalStorageDirectory(), "broken.spk");
        Files.write(spk.toPath(), LegacyStubServer.spk(null, LegacyStubServer.PACK_ID, "Example", "<layout>", new byte[] {0}));
        Robolectric.buildActivity(PackInstaller.class, new Intent(PackInstaller.ACTION_INSTALL_FROM_FILE, Uri.fromFile(spk))).setup();
        // the home screen cannot be configured: the installer offers to roll the pack back
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.invalid_spk_error_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** The file the program logged it removes, once it has. */
    private static String removed() {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Removing file ")).map(l -> l.msg.substring(14))
                .findFirst().orElse(null);
    }

    @Test
    public void silentInstallDownloadsTheAppAndStopsAtThePlatformInstallThisHostLacks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        InstallerService service = Robolectric.buildService(InstallerService.class).create().get();
        Message msg = Message.obtain(null, InstallerService.MSG_AUTH_SUCESS);
        msg.getData().putString("apk_url", server.url("/app.apk"));
        new Messenger(service.onBind(new Intent(app, InstallerService.class))).send(msg);
        // the app is downloaded; installPackage is missing on SDK 35 and the service removes the download
        waitFor(() -> removed() != null);
        assertTrue(server.requests.contains("/app.apk"));
        assertTrue(removed().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertFalse(new File(removed()).exists());
    }
}
