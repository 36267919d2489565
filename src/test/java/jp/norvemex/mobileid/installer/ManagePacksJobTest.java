package jp.norvemex.mobileid.installer;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.agreeToPackTerms;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.nextScreen;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.stub.MtsStubServer;

/**
 * Jobs: the home screen's manage drawer lists the installed packs; its auto-update switch decides whether the
 * scheduled update check runs; a pack is uninstalled or reinstalled from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class ManagePacksJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MtsStubServer server;
    private ActivityController<MobileIdHomeActivity> home;
    private ListView packs;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pack 12 installed (terms accepted), then the home screen's manage drawer opened from the menu. */
    private void openManageDrawer() throws Exception {
        server = PackInstallJobTest.provisionedPhone();
        Robolectric.buildActivity(MtsDownloadActivity.class, new Intent(context, MtsDownloadActivity.class)
                .putExtra(MtsPackDetails.EXTRA_SERVICE_PACK, MtsServicePackParser.parseFirstPack(
                        new Gson().fromJson(server.packList(), MtsPackListGson.class), context))
                .putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, true)).setup();
        runUntil(() -> !server.reports.isEmpty());
        home = Robolectric.buildActivity(MobileIdHomeActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.manage_packs);
        packs = home.get().findViewById(R.id.list_landing);
        runUntil(() -> packs.getAdapter() != null && packs.getAdapter().getCount() > 0);
    }

    /** Opens the uninstaller of the drawer's first pack, once it has listed the pack's content. */
    private PackUninstaller openFirstPack() throws Exception {
        packs.performItemClick(null, 0, 0);
        PackUninstaller uninstaller = Robolectric.buildActivity(PackUninstaller.class, nextScreen(PackUninstaller.class)).setup().get();
        runUntil(() -> uninstaller.findViewById(R.id.button_next).isEnabled());
        return uninstaller;
    }

    /** Does what makes the screen ask for a confirmation, then confirms. */
    private static void confirm(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        runUntil(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void fireScheduledUpdateCheck() {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(MtsPackUpdateService.class.getName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
    }

    private long versionChecks() {
        return server.paths.stream().filter("POST /market/v1/pack/version"::equals).count();
    }

    @Test
    public void drawerListsInstalledPackAndItsSwitchTurnsTheScheduledUpdateCheckOn() throws Exception {
        openManageDrawer();
        assertEquals("Sports", ((TextView) packs.getAdapter().getView(0, null, packs).findViewById(R.id.title)).getText());
        // The home screen's own check on creation has found the installed version current.
        runUntil(() -> Preferences.getLastPackUpdateTime() > 0);
        server.packVersion = "4";
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        fireScheduledUpdateCheck();
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        assertEquals(1, versionChecks());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Switch autoUpdate = home.get().findViewById(R.id.update_check_switch);
        autoUpdate.performClick();
        fireScheduledUpdateCheck();
        runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        assertEquals(2, versionChecks());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.title").toString().startsWith("Sports"));
        assertTrue(PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID).isUpdateAvailable());
    }

    @Test
    public void packRemovedFromTheDrawerLeavesItsListAndFilesAndIsReported() throws Exception {
        openManageDrawer();
        PackUninstaller uninstaller = openFirstPack();

        confirm(() -> shadowOf(uninstaller).clickMenuItem(R.id.remove_pack));
        runUntil(uninstaller::isFinishing);
        // The daily alarm sends the statuses saved so far.
        context.startService(new Intent(context, ReportStatusConsumerService.class));
        runUntil(() -> server.reports.size() > 1);
        home.pause().resume();
        runUntil(() -> packs.getAdapter().getCount() == 0);

        assertTrue(server.reports.get(1), server.reports.get(1).contains("\"pckId\":\"12\",\"statusCode\":130"));
        assertNull(PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID));
        assertEquals(0, new File(context.getFilesDir(), "wallpapers").listFiles(File::isFile).length);
        assertEquals(0, packs.getAdapter().getCount());
    }

    @Test
    public void packsOwnWallpaperStartsCheckedSoRemoveTakesTheWholePack() throws Exception {
        openManageDrawer();
        PackUninstaller uninstaller = openFirstPack();

        uninstaller.findViewById(R.id.button_next).performClick();
        runUntil(() -> PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID) == null);

        assertNull(PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID));
        assertEquals(0, new File(context.getFilesDir(), "wallpapers").listFiles(File::isFile).length);
    }

    @Test
    public void reinstallFromTheDrawerDownloadsThePackAgain() throws Exception {
        openManageDrawer();
        openFirstPack().findViewById(R.id.button_reinstall).performClick();
        Robolectric.buildActivity(MtsUpdatePackDetailActivity.class, nextScreen(MtsUpdatePackDetailActivity.class)).setup();
        MtsPackDetails details = Robolectric.buildActivity(MtsPackDetails.class, nextScreen(MtsPackDetails.class)).setup().get();
        confirm(details.findViewById(R.id.button_install)::performClick);

        // The pack's terms again, then the download.
        MtsDownloadActivity download = Robolectric.buildActivity(MtsDownloadActivity.class, nextScreen(MtsDownloadActivity.class)).setup().get();
        agreeToPackTerms(download);
        runUntil(() -> server.reports.size() > 1);

        assertTrue(server.reports.get(1), server.reports.get(1).contains("\"pckId\":\"12\",\"statusCode\":110"));
        assertEquals(2, server.paths.stream().filter(("GET " + MtsStubServer.WALLPAPER_PATH)::equals).count());
    }
}
