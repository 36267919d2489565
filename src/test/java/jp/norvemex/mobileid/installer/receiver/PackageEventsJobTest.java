package jp.norvemex.mobileid.installer.receiver;

import static jp.norvemex.mobileid.installer.mts.PackInstallJobTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.norvemex.mobileid.installer.ContentProvider;

/** Job: react to packages installed or removed — the installer's own update, an app of a pack removed. */
@RunWith(RobolectricTestRunner.class)
public class PackageEventsJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ownUpdateIsAnnounced() throws Exception {
        new InstallAPKReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(5) != null);
        assertEquals(context.getText(jp.norvemex.mobileid.installer.R.string.client_update_title),
                shadowOf(notifications).getNotification(5).extras.getCharSequence("android.title"));
    }

    @Test
    public void removedAppLeavesThePacksComponents() throws Exception {
        ContentValues app = new ContentValues();
        app.put("package", "com.example.game");
        app.put("title", "Game");
        context.getContentResolver().insert(ContentProvider.URI, app);
        assertEquals(1, count("com.example.game"));
        for (String pkg : new String[] {"com.example.game", "com.example.gamepad"}) {
            ContentValues favorite = new ContentValues();
            favorite.put("packId", "P1");
            favorite.put("intent", "#Intent;component=" + pkg + "/.Main;end");
            context.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, favorite);
        }

        new RemoveAPKReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.game")));

        runUntil(() -> count("com.example.game") == 0);
        assertEquals(0, count("com.example.game"));
        // the favorite of the app whose name merely begins with the removed one's stays
        try (Cursor favorites = context.getContentResolver().query(ContentProvider.URI_INSTALLER_FAVORITES,
                new String[] {"intent"}, null, null, null)) {
            assertEquals(1, favorites.getCount());
            favorites.moveToFirst();
            assertEquals("#Intent;component=com.example.gamepad/.Main;end", favorites.getString(0));
        }
    }

    private int count(String packageName) {
        try (Cursor rows = context.getContentResolver().query(ContentProvider.URI, null, "package=?",
                new String[] {packageName}, null)) {
            return rows.getCount();
        }
    }
}
