package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;

import com.evdaro.installer.stub.RowsProvider;
import com.evdaro.w.installer.BroadcastNotifier;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.SprintIdHome;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.stub.LegacyStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Pack switching on the home screen: choosing an installed pack's cover makes it the active pack and
 * brings back its home screen, wallpaper and ringtone; the inactive pack is removed from its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class SwitchJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The default launcher's favorites. */
    private RowsProvider launcher;

    private static void waitFor(BooleanSupplier check) throws Exception {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(check.getAsBoolean());
    }

    /** The titles of the launcher's items, sorted. */
    private String titles() {
        return launcher.rows.stream().map(r -> r.getAsString("title")).sorted().toList().toString();
    }

    private int wallpaper() {
        Bitmap wp = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return wp == null ? 0 : wp.getPixel(0, 0);
    }

    private long activations(String id) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> BroadcastNotifier.ACTION_PACK_ACTIVATED.equals(i.getAction())
                && id.equals(i.getStringExtra(BroadcastNotifier.EXTRA_PACK_ID))).count();
    }

    /** Installs a pack from a file (a shortcut per title, a wallpaper of that colour, a ringtone); answers its ringtone. */
    private Uri install(String id, int colour, String... titles) throws Exception {
        StringBuilder layout = new StringBuilder("<layout><wallpaper src=\"wallpapers/wp1.png\"/>");
        for (int x = 0; x < titles.length; x++) {
            layout.append("<shortcut x=\"" + x + "\" y=\"0\" screen=\"0\" title=\"" + titles[x] + "\" intent=\"#Intent;action=" + titles[x] + ";end\"/>");
        }
        Bitmap wp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        wp.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wp.compress(Bitmap.CompressFormat.PNG, 100, png);
        File spk = new File(Environment.getExternalStorageDirectory(), id + ".spk");
        Files.write(spk.toPath(), LegacyStubServer.spk(null, id, id, layout + "</layout>", png.toByteArray()));
        Robolectric.buildActivity(PackInstaller.class, new Intent(PackInstaller.ACTION_INSTALL_FROM_FILE, Uri.fromFile(spk))).setup();
        waitFor(() -> activations(id) > 0 && wallpaper() == colour);
        assertEquals(id, PackInfo.getActivePackInfo(app).id);
        assertEquals(Arrays.toString(titles), titles());
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    /** Chooses the pack's cover on the home screen: it is activated with its own items, wallpaper and ringtone. */
    private void switchTo(String id, int colour, Uri tone, String... titles) throws Exception {
        long before = activations(id);
        SprintIdHome home = Robolectric.buildActivity(SprintIdHome.class).setup().get();
        AdapterView<?> covers = home.findViewById(R.id.my_packs);
        waitFor(() -> covers.getCount() == 3);
        int pos = 0;
        while (!((PackInfo) covers.getItemAtPosition(pos)).id.equals(id)) pos++;
        covers.performItemClick(null, pos, pos);
        waitFor(() -> activations(id) > before && home.isFinishing());
        assertEquals(id, PackInfo.getActivePackInfo(app).id);
        assertEquals(Arrays.toString(titles), titles());
        assertEquals(colour, wallpaper());
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void switchingBetweenPacksRestoresEachOnesHomeScreenAndTheInactiveOneIsRemoved() throws Exception {
        launcher = Robolectric.setupContentProvider(RowsProvider.class, "com.android.launcher2.settings");
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        Uri lake = install("org.bars.lake", 0xff0000ff, "Boat", "Fish");
        Uri peak = install("org.bars.peak", 0xff00ff00, "Map", "Rope", "Tent");
        switchTo("org.bars.lake", 0xff0000ff, lake, "Boat", "Fish");
        switchTo("org.bars.peak", 0xff00ff00, peak, "Map", "Rope", "Tent");
        switchTo("org.bars.lake", 0xff0000ff, lake, "Boat", "Fish");

        // the inactive pack's page removes it: confirmed, its content checked and removed, then the pack
        InstallJobTest.removeFromItsPage(app, "org.bars.peak");
        assertEquals("org.bars.lake", PackInfo.getActivePackInfo(app).id);
        assertEquals("[Boat, Fish]", titles());
    }
}
