package com.evdaro.w.installer.legacy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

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

/** PSI search: the packs the content server finds for a key are listed; none for a key no pack's title holds. */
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
            server.titles.put("P300", "Ringtones");
            ListView list = search("ring", R.string.search_found_msg);
            assertEquals(1, list.getAdapter().getCount());
            ServicePack sp = (ServicePack) list.getAdapter().getItem(0);
            assertEquals("P300", sp.getId());
            assertEquals("Ringtones", sp.getTitle());
            assertEquals(0, search("nothing", R.string.search_notfound_msg).getAdapter().getCount());
        } finally {
            server.stop();
        }
    }

    /** The list of the search for that key, once the screen says the result (the message of that string). */
    private ListView search(String key, int message) throws Exception {
        Intent i = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class).putExtra(SearchManager.QUERY, key);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        TextView desc = search.findViewById(R.id.search_desc);
        PsiInstallTest.waitFor(() -> app.getString(message, key).equals(desc.getText().toString()));
        return search.findViewById(R.id.list);
    }
}
