package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdaro.installer.stub.RowsProvider;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.TermsAndConditions;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.widget.DialogInstalling;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Jobs: a viewed pack is downloaded, installed and reported (after its terms are accepted); an installed pack is uninstalled and reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PackInstallJobTest.Wallpapers.class, PackInstallJobTest.Sessions.class})
public class PackInstallJobTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow needs an SDK 36 class, so under SDK 35 the
     * device's wallpaper service is this: it keeps the last image set.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        public static Bitmap current = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null;
        }

        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), current);
        }

        @Implementation
        protected void setStream(InputStream data) {
            current = BitmapFactory.decodeStream(data);
        }
    }

    /**
     * Robolectric 4.18.1's install session answers a commit with no status and installs nothing;
     * here a commit does what the platform does: installs the APK written and tells the receiver.
     */
    @Implements(PackageInstaller.Session.class)
    public static class Sessions extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return apk;
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            Context context = RuntimeEnvironment.getApplication();
            try {
                File file = File.createTempFile("session", ".apk", context.getCacheDir());
                Files.write(file.toPath(), apk.toByteArray());
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
                shadowOf(context.getPackageManager()).installPackage(info);
                statusReceiver.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName), null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Installs the server's pack 12 as a user does from its details screen; returns the app. */
    private Context installPack() throws Exception {
        server = provisionedPhone();
        return installPack(server, server.packList());
    }

    /** Installs the pack of the pack list as a user does from its details screen; returns once a report is sent. */
    public static Context installPack(MtsStubServer server, String packList) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int reports = server.reports.size();
        // As MtsPackDetails.downloadPack starts it, with the terms already accepted.
        Robolectric.buildActivity(MtsDownloadActivity.class, downloadScreen(packList, true)).setup();
        runUntil(() -> server.reports.size() > reports);
        return context;
    }

    /** The download screen of the pack list's pack as MtsPackDetails.downloadPack starts it. */
    private static Intent downloadScreen(String packList, boolean termsAccepted) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, MtsDownloadActivity.class).putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, termsAccepted).putExtra(
                MtsPackDetails.EXTRA_SERVICE_PACK, MtsServicePackParser.parseFirstPack(new Gson().fromJson(packList, MtsPackListGson.class), context));
    }

    /** A provisioned phone with room to spare, whose settings point at a new stand-in server. */
    public static MtsStubServer provisionedPhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MtsStubServer server = new MtsStubServer(false);
        // The database helper lives as long as the process: start from empty tables.
        for (Uri table : new Uri[] {ContentProvider.URI, ContentProvider.URI_PACKS, ContentProvider.URI_DOWNLOADS}) {
            context.getContentResolver().delete(table, null, null);
        }
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setDeviceId("990000862471854");
        phone.setLine1Number("5551234567");
        ConfigItems.setValue("deviceCarrier", "carrier1");
        ConfigItems.setValue("deviceHasSimCard", "true");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ConfigItems.setValue("chargeHostName", server.url());
        ConfigItems.setValue("nonChargeHostName", server.url());
        ConfigItems.setValue("keepalivePage", MtsStubServer.KEEP_ALIVE_PAGE);
        return server;
    }

    @Test
    public void acceptedPackIsDownloadedInstalledAndReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = provisionedPhone();
        // The media store, Chrome's bookmarks, the edge panel and the receiver of sent files; on Android 7
        // and later ringtones are not downloaded but taken from the device's preset ringtones, which hold
        // the pack's one.
        RowsProvider media = Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        RowsProvider bookmarks = Robolectric.setupContentProvider(RowsProvider.class, "com.android.chrome.browser");
        RowsProvider edgePanel = Robolectric.setupContentProvider(RowsProvider.class, "com.sec.android.operatorpanel.id");
        Robolectric.setupContentProvider(RowsProvider.class, MtsStubServer.SEND_TO_AUTHORITY);
        File presets = new File(context.getFilesDir(), "presets");
        presets.mkdirs();
        Files.write(new File(presets, MtsStubServer.RINGTONE_FILE).toPath(), MtsStubServer.RINGTONE);
        ConfigItems.setValue("RingtonePreSetPath", presets + "/");
        installPack(server, server.homePackList());

        assertEquals(server.paths.toString(), 1, server.reports.size());
        String report = server.reports.get(0);
        assertTrue(report, report.contains("\"pckId\":\"13\"") && report.contains("\"statusCode\":100"));
        // The app is installed through the package installer and recorded with its label from the APK.
        assertEquals(1, context.getPackageManager().getPackageInfo(MtsStubServer.APP_PACKAGE, 0).versionCode);
        assertEquals("Stub app", component(context, "package=?", MtsStubServer.APP_PACKAGE));
        // The layout's wallpaper is set, the ringtone added to the media store, the bookmark to Chrome's,
        // the edge layout's app to the edge panel, the file sent to its uri.
        assertTrue(Wallpapers.current.getWidth() == 1);
        assertEquals(new File(presets, MtsStubServer.RINGTONE_FILE).getPath(), media.rows.get(0).getAsString("_data"));
        assertEquals(MtsStubServer.BOOKMARK_URL, bookmarks.rows.get(0).getAsString("url"));
        assertEquals("Carrier", component(context, "itemType=?", "6"));
        assertTrue(new File(component(context, "itemType=?", "4")).isFile());
        assertEquals(MtsStubServer.APP_PACKAGE + ".MainActivity", edgePanel.rows.get(0).getAsString("classname"));
        try (InputStream sent = context.getContentResolver().openInputStream(
                Uri.parse("content://" + MtsStubServer.SEND_TO_AUTHORITY + "/" + MtsStubServer.SENT_FILE))) {
            assertEquals("carrier settings", new String(sent.readAllBytes(), "UTF-8"));
        }
        assertEquals("Home", PackCPHelper.loadPackDetails(context, MtsStubServer.HOME_PACK_ID).name);
        assertEquals(MtsStubServer.HOME_PACK_ID, DownloadCPHelper.getActivePackInfo(context).id);
    }

    /** The title, or for a layout the path, of the installed component the selection finds. */
    private static String component(Context context, String selection, String arg) {
        try (Cursor row = context.getContentResolver().query(ContentProvider.URI, new String[] {"title", "path", "itemType"}, selection, new String[] {arg}, null)) {
            assertTrue(selection + " " + arg, row.moveToFirst());
            return row.getInt(2) == 4 ? row.getString(1) : row.getString(0);
        }
    }

    @Test
    public void packTermsAreShownThenAcceptedAndThePackInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = provisionedPhone();
        ServicePackMts pack = MtsServicePackParser.parseFirstPack(
                new Gson().fromJson(server.packList(), MtsPackListGson.class), context);

        // As MtsPackDetails.downloadPack starts it: the terms come first.
        MtsDownloadActivity download = Robolectric.buildActivity(MtsDownloadActivity.class, new Intent(context, MtsDownloadActivity.class)
                .putExtra(MtsPackDetails.EXTRA_SERVICE_PACK, pack).putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, false)).setup().get();
        Intent forTerms = shadowOf(download).getNextStartedActivityForResult().intent;
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, forTerms).setup().get();
        terms.findViewById(R.id.button_agree).performClick();
        WebView shown = terms.findViewById(R.id.wv_terms_and_cond);
        runUntil(() -> shadowOf(shown).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("Terms of service"));
        terms.findViewById(R.id.button_agree).performClick();
        assertTrue(terms.isFinishing());

        shadowOf(download).receiveResult(forTerms, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        runUntil(() -> !server.reports.isEmpty());
        assertTrue(server.reports.toString(), server.reports.get(0).contains("\"pckId\":\"12\",\"statusCode\":100"));
    }

    @Test
    public void packWhoseAppListsPermissionsShowsThemAfterItsTermsAndAgreeInstallsIt() throws Exception {
        server = provisionedPhone();
        // The platform's camera permission, which Robolectric's package manager does not hold.
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        camera.nonLocalizedLabel = "take pictures";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(camera);
        server.packs.put("70", server.pack("70", "Meadow", "1", "switchable", "", server.homeContent("71", "stubapp.apk", "application",
                "\"package\":\"" + MtsStubServer.APP_PACKAGE + "\",\"permissions\":[\"android.permission.CAMERA\"]")));
        MtsDownloadActivity download = Robolectric.buildActivity(MtsDownloadActivity.class, downloadScreen(server.packs.get("70"), false)).setup().get();
        Intent forTerms = shadowOf(download).getNextStartedActivityForResult().intent;
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, forTerms).setup().get();
        assertEquals(View.VISIBLE, terms.findViewById(R.id.container_cb_permission).getVisibility());
        // The pack has no terms of its own: Agree accepts at once, and the permissions come next.
        terms.findViewById(R.id.button_agree).performClick();
        shadowOf(download).receiveResult(forTerms, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        Intent forPermissions = shadowOf(download).getNextStartedActivityForResult().intent;
        MtsAppPermissionActivity permissions = Robolectric.buildActivity(MtsAppPermissionActivity.class, forPermissions).setup().get();
        ListView shown = permissions.findViewById(R.id.lvPermission);
        assertTrue(((TextView) shown.getAdapter().getView(0, null, shown).findViewById(R.id.tvPermissionDesc)).getText().toString().contains("take pictures"));

        permissions.findViewById(R.id.button_agree).performClick();
        shadowOf(download).receiveResult(forPermissions, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
        runUntil(() -> !server.reports.isEmpty());
        assertTrue(server.reports.toString(), server.reports.get(0).contains("\"pckId\":\"70\",\"statusCode\":100"));
    }

    @Test
    public void permissionScreenListsEveryPermissionOfThePacksApp() throws Exception {
        server = provisionedPhone();
        Context context = RuntimeEnvironment.getApplication();
        // The platform's: camera in its group, precise location dangerous with the instant-app flag, internet in no group.
        PermissionGroupInfo cameraGroup = new PermissionGroupInfo();
        cameraGroup.name = "android.permission-group.CAMERA";
        cameraGroup.nonLocalizedLabel = "Camera";
        shadowOf(context.getPackageManager()).addPermissionGroupInfo(cameraGroup);
        String[][] platform = {{"CAMERA", "take pictures", cameraGroup.name}, {"ACCESS_FINE_LOCATION", "precise location", null}, {"INTERNET", "full network access", null}};
        int[] levels = {PermissionInfo.PROTECTION_DANGEROUS, PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT, PermissionInfo.PROTECTION_NORMAL};
        for (int i = 0; i < platform.length; i++) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = "android.permission." + platform[i][0];
            permission.nonLocalizedLabel = platform[i][1];
            permission.group = platform[i][2];
            permission.protectionLevel = levels[i];
            shadowOf(context.getPackageManager()).addPermissionInfo(permission);
        }
        String pack = server.pack("70", "Meadow", "1", "switchable", "", server.homeContent("71", "stubapp.apk", "application", "\"package\":\""
                + MtsStubServer.APP_PACKAGE + "\",\"permissions\":[\"android.permission.CAMERA\",\"android.permission.ACCESS_FINE_LOCATION\",\"android.permission.INTERNET\"]"));

        ListView shown = Robolectric.buildActivity(MtsAppPermissionActivity.class, new Intent(context, MtsAppPermissionActivity.class).putExtra(
                MtsDownloadActivity.EXTRA_TC_SERVICE_PACK, MtsServicePackParser.parseFirstPack(new Gson().fromJson(pack, MtsPackListGson.class), context)))
                .setup().get().findViewById(R.id.lvPermission);

        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("take pictures", ((TextView) shown.getAdapter().getView(0, null, shown).findViewById(R.id.tvPermissionDesc)).getText().toString());
        assertTrue(((TextView) shown.getAdapter().getView(1, null, shown).findViewById(R.id.tvPermissionDesc)).getText().toString().contains("precise location"));
    }

    @Test
    public void fileFailingTheServersChecksumShowsTheChecksumDialog() throws Exception {
        server = provisionedPhone();
        // The server's record of the wallpaper's checksum is not the one of the file it serves.
        server.packs.put("60", server.pack("60", "Harbor", "1", "switchable", "",
                server.homeContent("61", "home.png", "wallpaper", "").replaceFirst("md5sum\":\"\\w+", "md5sum\":\"0")));
        installPack(server, server.packs.get("60"));
        Intent shown;
        while (!MtsDialogActivity.ACTION_SHOW_DIALOG_CHECKSUM_FAILED.equals((shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getAction())) {
        }
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(MtsDialogActivity.class, shown).setup();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("210"));
        assertTrue(server.reports.get(0), !server.reports.get(0).contains("\"statusCode\":100"));
    }

    @Test
    public void downloadProgressDialogIsRestoredWithThePackAfterTheProcessIsKilled() throws Exception {
        server = provisionedPhone();
        Bundle saved = new Bundle();
        Robolectric.buildActivity(MtsDownloadActivity.class, downloadScreen(server.packList(), true)).setup().saveInstanceState(saved);

        // A new process restores the download screen and its dialog from the saved state.
        MtsDownloadActivity restored = Robolectric.buildActivity(MtsDownloadActivity.class, downloadScreen(server.packList(), true)).setup(saved).get();

        DialogFragment dialog = (DialogFragment) restored.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(shadowOf((ProgressDialog) dialog.getDialog()).getMessage().toString().contains("Sports"));
    }

    @Test
    public void installingDialogIsRestoredAfterTheProcessIsKilled() throws Exception {
        server = provisionedPhone();
        Context context = RuntimeEnvironment.getApplication();
        // As MtsPackInstallerService shows it while the pack installs.
        Intent shown = new Intent(context, MtsDialogActivity.class).setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_INSTALLING).putExtra(
                MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, MtsServicePackParser.parseFirstPack(new Gson().fromJson(server.packList(), MtsPackListGson.class), context));
        Bundle saved = new Bundle();
        ActivityController<MtsDialogActivity> screen = Robolectric.buildActivity(MtsDialogActivity.class, shown).setup();
        // Its queue task shows the dialog shortly after the screen resumes.
        runUntil(() -> screen.get().getFragmentManager().findFragmentByTag("dialog") != null);
        screen.saveInstanceState(saved);

        // A new process restores the dialog screen and its dialog from the saved state.
        MtsDialogActivity restored = Robolectric.buildActivity(MtsDialogActivity.class, shown).setup(saved).get();

        assertTrue(restored.getFragmentManager().findFragmentByTag("dialog") instanceof DialogInstalling);
    }

    @Test
    public void packWhoseStoredHomeAppFileIsEmptyIsInstalledAndItsFinishedDialogGoesHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A save of the pack's home app that wrote nothing left an empty file.
        File homeApps = new File(context.getFilesDir(), "homeapp");
        homeApps.mkdirs();
        new File(homeApps, "homeapp_" + MtsStubServer.PACK_ID + ".txt").createNewFile();
        installPack();
        assertTrue(server.reports.toString(), server.reports.size() == 1 && server.reports.get(0).contains("\"statusCode\":100"));
        Intent shown;
        while (!MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED.equals((shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getAction())) {
        }
        Robolectric.buildActivity(MtsDialogActivity.class, shown).setup();
        // The dialog's auto-click, 5 seconds later, starts the home app.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void contentRecordedAtAnOlderVersionIsNotTakenAsInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = provisionedPhone();
        Preferences.setCorePackFilesMissing(false);
        ContentValues bookmarks = new ContentValues();
        bookmarks.put("MTS_contentID", "81");
        bookmarks.put("componentVersion", "1.9");
        context.getContentResolver().insert(ContentProvider.URI, bookmarks);
        String packList = server.pack("80", "Trail", "1", "switchable", "",
                server.homeContent("81", "bookmarks.xml", "bookmark", "").replace("\"ver\":\"1\"", "\"ver\":\"1.10\""));

        ServicePackMts pack = MtsServicePackParser.parseFirstPack(new Gson().fromJson(packList, MtsPackListGson.class), context);
        context.getContentResolver().delete(ContentProvider.URI, "MTS_contentID=?", new String[] {"81"});

        // It is downloaded again.
        assertEquals("81", pack.getContentList().get(0).getId());
        assertTrue(!pack.getContentList().get(0).getIsInstalled());
    }

    @Test
    public void updateCheckFindsTheServersNewerVersionWhichIsThenInstalled() throws Exception {
        Context context = installPack();
        server.packVersion = "4";

        // As the home screen starts it on each creation.
        context.startService(new Intent(context, MtsPackUpdateService.class).putExtra(MtsPackUpdateService.EXTRA_IS_MANUAL_UPDATE, true));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        assertTrue(server.paths.contains("POST /market/v1/pack/version"));
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.title").toString().startsWith("Sports"));
        assertTrue(PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID).isUpdateAvailable());

        // The notification opens the update screen, which opens the details with Update.
        Robolectric.buildActivity(MtsUpdatePackDetailActivity.class, shadowOf(shadowOf(notifications).getAllNotifications()
                .get(0).contentIntent).getSavedIntent()).setup();
        MtsPackDetails details = Robolectric.buildActivity(MtsPackDetails.class, nextScreen(MtsPackDetails.class)).setup().get();
        details.findViewById(R.id.button_install).performClick();
        MtsDownloadActivity download = Robolectric.buildActivity(MtsDownloadActivity.class, nextScreen(MtsDownloadActivity.class)).setup().get();
        agreeToPackTerms(download);
        runUntil(() -> "4".equals(storedVersion(context, MtsStubServer.PACK_ID)));

        assertEquals("4", PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID).version);
        assertTrue(!PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID).isUpdateAvailable());
    }

    @Test
    public void packOfBookmarksOnlyRecordsItsBookmark() throws Exception {
        server = provisionedPhone();
        Robolectric.setupContentProvider(RowsProvider.class, "com.android.chrome.browser");
        server.packs.put("80", server.pack("80", "Links", "1", "switchable", "", server.homeContent("81", "bookmarks.xml", "bookmark", "")));
        installPack(server, server.packs.get("80"));

        assertEquals("Carrier", component(RuntimeEnvironment.getApplication(), "itemType=?", "6"));
    }

    @Test
    public void overlayPacksRingtoneMarkedDefaultRingtoneAndAlarmIsOfferedAsBoth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = provisionedPhone();
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        File presets = new File(context.getFilesDir(), "presets");
        presets.mkdirs();
        Files.write(new File(presets, MtsStubServer.RINGTONE_FILE).toPath(), MtsStubServer.RINGTONE);
        ConfigItems.setValue("RingtonePreSetPath", presets + "/");
        server.packs.put("90", server.pack("90", "Chimes", "1", "contentoverlay", "", server.homeContent("91", MtsStubServer.RINGTONE_FILE, "ringtone",
                "\"mimeType\":\"audio/wav\",\"isRingtone\":\"true\",\"default\":\"true\",\"isAlarm\":\"true\",\"isDefaultAlarm\":\"true\"") + ","
                + server.homeContent("92", "layout.xml", "layout", "")));
        installPack(server, server.packs.get("90"));
        Intent offer;
        while ((offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"com.evdaro.w.installer.ACTION_OFFER_DEFAULTS".equals(offer.getAction())) {
        }

        assertTrue(offer != null && offer.getStringExtra("com.evdaro.w.installer.EXTRA_RINGTONE_URI") != null);
        assertEquals(offer.getStringExtra("com.evdaro.w.installer.EXTRA_RINGTONE_URI"), offer.getStringExtra("com.evdaro.w.installer.EXTRA_ALARM_URI"));
    }

    private static final java.util.Map<Class<?>, Service> RUNNING = new java.util.HashMap<>();

    /** Runs the main looper (its clock keeping pace) and the services the program starts until done. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    /** The stored version of the pack, null while its row is missing (a reinstall rewrites it). */
    public static String storedVersion(Context context, String packId) {
        PackInfo pack = PackCPHelper.loadPackDetails(context, packId);
        return pack == null ? null : pack.version;
    }

    public static void runUntil(BooleanSupplier done) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                Class cls = Class.forName(started.getComponent().getClassName());
                Service running = RUNNING.get(cls);
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, started).create().handleIntent();
                } else if (running != null && running.getApplication() == RuntimeEnvironment.getApplication() && !shadowOf(running).isStoppedBySelf()) {
                    // A service that has not stopped itself gets the next start, as on Android.
                    running.onStartCommand(started, 0, 1);
                } else {
                    RUNNING.put(cls, (Service) Robolectric.buildService(cls, started).create().startCommand(0, 1).get());
                }
            }
            Thread.sleep(10);
        }
    }

    /** Agrees to the pack's terms the download screen asks for, once they are shown, and hands the answer back. */
    public static void agreeToPackTerms(MtsDownloadActivity download) throws Exception {
        Intent forTerms = shadowOf(download).getNextStartedActivityForResult().intent;
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, forTerms).setup().get();
        terms.findViewById(R.id.button_agree).performClick();
        runUntil(() -> shadowOf((WebView) terms.findViewById(R.id.wv_terms_and_cond)).getLastLoadDataWithBaseURL() != null);
        terms.findViewById(R.id.button_agree).performClick();
        shadowOf(download).receiveResult(forTerms, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
    }

    /** Runs until the program starts a screen other than a dialog, which must be of the given class. */
    public static Intent nextScreen(Class<?> screen) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        runUntil(() -> {
            Intent started;
            while (found[0] == null && (started = app.getNextStartedActivity()) != null) {
                if (started.getComponent() == null || !started.getComponent().getClassName().contains("Dialog")) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        assertEquals(screen.getName(), found[0] == null ? null : found[0].getComponent().getClassName());
        return found[0];
    }
}
