package jp.norvemex.mobileid.installer.dev;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.nextScreen;
import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evdaro.installer.stub.RowsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsSearchActivity;
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: developer tools, opened by searching for the pass phrase: sideload a pack file, dump the layout, lock the UI. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackInstallJobTest.Wallpapers.class)
public class DeveloperToolsJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MtsStubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private DeveloperLanding openDeveloperTools() throws Exception {
        server = PackInstallJobTest.provisionedPhone();
        // The server's config names the pass phrases, base64-encoded.
        ConfigItems.setValue("devModePassPhrase", Base64.getEncoder().withoutPadding().encodeToString("letmedev".getBytes(StandardCharsets.UTF_8)));
        Robolectric.buildActivity(MtsSearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(context, MtsSearchActivity.class)
                .putExtra(SearchManager.QUERY, "letmedev")).setup();
        return Robolectric.buildActivity(DeveloperLanding.class, nextScreen(DeveloperLanding.class)).setup().get();
    }

    @Test
    public void packFileOnStorageIsSideloadedAndInstalled() throws Exception {
        DeveloperLanding tools = openDeveloperTools();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A developer's pack file: the catalog's pack list as manifest.json, with the files it names.
        try (ZipOutputStream spk = new ZipOutputStream(new FileOutputStream(new File(context.getExternalFilesDir(null), "sports.spk")))) {
            spk.putNextEntry(new ZipEntry("manifest.json"));
            spk.write(server.packList().getBytes(StandardCharsets.UTF_8));
            for (String name : new String[] {"wall.png", "thumb.png", "icon.png"}) {
                spk.putNextEntry(new ZipEntry(name));
                spk.write(MtsStubServer.WALLPAPER);
            }
        }

        tools.findViewById(R.id.load_sd).performClick();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runUntil(() -> !server.reports.isEmpty());

        assertTrue(server.reports.get(0), server.reports.get(0).contains("\"pckId\":\"12\",\"statusCode\":100"));
        assertEquals("Sports", PackCPHelper.loadPackDetails(context, MtsStubServer.PACK_ID).name);
        File[] walls = new File(context.getFilesDir(), "wallpapers").listFiles(File::isFile);
        assertEquals(1, walls.length);
    }

    @Test
    public void layoutDumpFailsOnTheEmptyDesktopNamesTheItemsOfAFullOneAndTheUiIsLocked() throws Exception {
        DeveloperLanding tools = openDeveloperTools();
        RowsProvider favorites = Robolectric.setupContentProvider(RowsProvider.class, "com.android.launcher2.settings");

        // This device's launcher (the OEM library in the tree) has an empty desktop, which the facade
        // answers with no item list: the dump reports its failure and writes nothing.
        shadowOf(tools).clickMenuItem(100);
        runUntil(() -> "Failed to generate layout.xml.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Failed to generate layout.xml.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, context.getExternalFilesDir(null).list((dir, name) -> name.endsWith("layout.xml")).length);

        // An app on the first home screen of the launcher's favorites.
        ContentValues app = new ContentValues();
        app.put("_id", 1);
        app.put("title", "Mail");
        app.put("intent", "#Intent;component=com.example.mail/.Inbox;end");
        app.put("container", -100);
        app.put("itemType", 0);
        favorites.rows.add(app);
        shadowOf(tools).clickMenuItem(100);
        runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Created"));
        File[] dumps = context.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith("layout.xml"));
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8)
                .matches("(?s).*<application [^>]*class=\"com.example.mail.Inbox\"[^>]*title=\"Mail\".*"));

        shadowOf(tools).clickMenuItem(400);
        // A screen that finishes in onCreate goes no further in its life cycle.
        assertTrue(Robolectric.buildActivity(MobileIdHomeActivity.class).create().get().isFinishing());
        nextScreen(EnterpriseActivity.class);
    }
}
