package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.Folder;
import com.evdaro.w.installer.psi.PsiPackBrowser;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.evdaro.w.installer.util.Util;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PSI browse: a folder's sub-folders and packs come from the PSI content server; a folder it does not hold is empty. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class PsiBrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void folderListsItsFoldersAndPacks() throws Exception {
        // the stand-in listens where the settings point (content server, connectivity check)
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.base_psi_url)).getPort());
        try {
            // the advanced setting: straight to the servers, not through the carrier's proxy
            Util.setUsingMag(false);
            server.titles.put("P300", "Ringtones");
            server.folders.put("FLD9", List.of("FLD2", "P300"));
            ListView list = browse("FLD9");
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("FLD2", ((Folder) list.getAdapter().getItem(0)).id);
            ServicePack sp = (ServicePack) list.getAdapter().getItem(1);
            assertEquals("P300", sp.getId());
            assertEquals("Ringtones", sp.getTitle());
            assertEquals(0, browse("FLD404").getAdapter().getCount());
        } finally {
            server.stop();
        }
    }

    /** The list of that folder, once loaded. */
    private ListView browse(String folder) throws Exception {
        Intent i = new Intent(app, PsiPackBrowser.class).putExtra(PsiPackBrowser.EXTRA_FOLDER_ID, folder);
        ListView list = Robolectric.buildActivity(PsiPackBrowser.class, i).setup().get().findViewById(R.id.list);
        PsiInstallTest.waitFor(() -> list.getAdapter() != null);
        return list;
    }
}
