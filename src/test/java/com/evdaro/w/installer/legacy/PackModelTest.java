package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.launcher.DesktopModelBuilder;
import com.evdaro.w.installer.launcher.model.Desktop;
import com.evdaro.w.installer.launcher.model.DesktopFolder;
import com.evdaro.w.installer.launcher.model.DesktopItem;
import com.evdaro.w.installer.launcher.model.ItemType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The older installer's start-up, its pack-info.xml reading and the saved home screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class PackModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startUpMakesTheHomePackActive() {
        PackInfo active = PackInfo.getActivePackInfo(context);
        assertEquals("HOME", active.id);
        assertNotNull(WInstallerApp.getLauncherStrategy());
        // housekeeping: a device with a screen gets the ID home
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, context.getPackageName() + ".SprintIdHomeFake")));
    }

    /** The program's files on the device, where the version before an update left the OEM pack's tones. */
    private static File oemFiles() {
        return new File(Environment.getDataDirectory(), "data/com.evdaro.w.installer/files");
    }

    /** Start-up after an update: the OEM pack's ringtone is already on the device. */
    public static class UpdatedApp extends WInstallerApp {
        @Override
        public void onCreate() {
            oemFiles().mkdirs();
            try {
                Files.write(new File(oemFiles(), "rt-ringtoneOEM").toPath(), "content://media/internal/audio/media/7".getBytes());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void firstStartCopiesTheOemToneForThePackAfterTheUpdate() throws Exception {
        assertEquals("content://media/internal/audio/media/7",
                new String(Files.readAllBytes(new File(oemFiles(), "rt-ringtoneOEM_AFTER_UPDATE").toPath())));
    }

    private File spk(String entry, String xml) throws Exception {
        File f = tmp.newFile("pack.spk");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
        zos.putNextEntry(new ZipEntry(entry));
        zos.write(xml.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();
        return f;
    }

    @Test
    public void packInfoIsReadFromTheSpkAndKept() throws Exception {
        File f = spk("pack-info.xml", "<pack-info><id>com.example.pack</id><name>Example</name>"
                + "<version code=\"7\">1.7</version><author>Me</author>"
                + "<contact>\n  <email>me@example.com</email>\n</contact></pack-info>");
        PackInfo pi = PackInfo.parsePackDetails(new JarFile(f), "pack-info.xml");
        assertEquals("com.example.pack", pi.id);
        assertEquals("Example", pi.name);
        assertEquals("1.7", pi.version);
        assertEquals(7, pi.versionCode);
        assertEquals("me@example.com", pi.contactEmail);

        PackInfo.savePackDetails(context, pi);
        PackInfo kept = PackInfo.loadPackDetails(context, "com.example.pack");
        assertEquals("Example", kept.name);
        assertEquals(7, kept.versionCode);
        assertTrue(PackInfo.loadAllPackDetails(context).size() >= 1);
    }

    @Test
    public void spkWithoutPackInfoGivesNoPack() throws Exception {
        assertNull(PackInfo.parsePackDetails(new JarFile(spk("layout.xml", "<x/>")), "pack-info.xml"));
    }

    @Test
    public void savedFavoritesBuildTheDesktopWithFolders() {
        DesktopFolder folder = new DesktopFolder();
        folder.setId(10);
        folder.setItemType(ItemType.FOLDER);
        folder.setTitle("Games");
        DesktopItem child = new DesktopItem();
        child.setId(11);
        child.setContainer(10);
        child.setItemType(ItemType.APPLICATION);
        folder.addChild(child);
        DesktopItem app = new DesktopItem();
        app.setId(12);
        app.setContainer(-100);
        app.setItemType(ItemType.APPLICATION);
        app.setIntent("#Intent;component=com.example/.Main;end");

        for (ContentValues cv : DesktopModelBuilder.convertToCVForDB(Arrays.asList(folder, app), "p1")) {
            context.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, cv);
        }

        Desktop desktop = ContentProvider.getDesktop(context, "p1");
        assertEquals(2, desktop.getDesktopItems().size());
        DesktopFolder f = (DesktopFolder) desktop.findDesktopItemById(10);
        assertEquals("Games", f.getTitle());
        assertEquals(11, f.getChildren().get(0).getId());
        assertEquals("#Intent;component=com.example/.Main;end", desktop.findDesktopItemById(12).getIntent());
        assertEquals(0, ContentProvider.getDesktop(context, "other").getDesktopItems().size());
    }
}
