package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: an update of the program upgrades the packs database in place, its downloads moved from the sdcard path. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void sdcardDownloadsAreMovedAndAMissingFileOrIntentStaysMissing() {
        IDSQLOpenHelper helper = IDSQLOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("downloads", null, null);
        ContentValues row = new ContentValues();
        row.put("packId", "a");
        row.put("filepath", "/sdcard/.pkgs/a.spk");
        row.put("installIntent", "#Intent;S.uri=x&path=/sdcard/.pkgs/a.spk;end");
        db.insert("downloads", null, row);
        // a download that has no file yet matches only through its install intent
        row.put("packId", "b");
        row.putNull("filepath");
        row.put("installIntent", "#Intent;S.uri=x&path=/sdcard/.pkgs/b.spk;end");
        db.insert("downloads", null, row);
        // one still downloading has its file but no install intent yet
        row.put("packId", "c");
        row.put("filepath", "/sdcard/.pkgs/c.spk");
        row.putNull("installIntent");
        db.insert("downloads", null, row);
        db.setVersion(9);
        helper.close();

        db = helper.getWritableDatabase();
        try (Cursor c = db.query("downloads", new String[] {"filepath", "installIntent"}, null, null, null, null, "packId")) {
            assertTrue(c.moveToFirst());
            String moved = Environment.getExternalStorageDirectory().getPath() + "/.pkgs/a.spk";
            assertEquals(moved, c.getString(0));
            assertEquals("#Intent;S.uri=x&path=" + Uri.encode(moved) + ";end", c.getString(1));
            assertTrue(c.moveToNext());
            assertNull(c.getString(0));
            assertEquals("#Intent;S.uri=x&path=/sdcard/.pkgs/b.spk;end", c.getString(1));
            assertTrue(c.moveToNext());
            assertEquals(Environment.getExternalStorageDirectory().getPath() + "/.pkgs/c.spk", c.getString(0));
            assertNull(c.getString(1));
        }
    }
}
