package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.WInstallerApp;
import com.evdaro.w.installer.psi.SearchActivity;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.stub.LegacyStubServer;
import com.evdaro.w.installer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PSI search: the packs the content server finds for a key are listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WInstallerApp.class)
public class PsiSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchListsTheFoundPacks() throws Exception {
        LegacyStubServer server = new LegacyStubServer(Uri.parse(app.getString(R.string.base_psi_url)).getPort());
        try {
            // the advanced setting: straight to the servers, not through the carrier's proxy
            Util.setUsingMag(false);
            Intent i = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                    .putExtra(SearchManager.QUERY, "example");
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
            ListView list = search.findViewById(R.id.list);
            for (int n = 0; n < 100 && list.getAdapter().getCount() == 0; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(1, list.getAdapter().getCount());
            ServicePack sp = (ServicePack) list.getAdapter().getItem(0);
            assertEquals(LegacyStubServer.PSI_ID, sp.getId());
            assertEquals("Example", sp.getTitle());
        } finally {
            server.stop();
        }
    }
}
