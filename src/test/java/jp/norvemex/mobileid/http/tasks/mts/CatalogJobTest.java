package jp.norvemex.mobileid.http.tasks.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import jp.norvemex.mobileid.http.a.a.b;
import jp.norvemex.mobileid.http.a.a.d;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: browse the catalog — register the device, then fetch the categories (stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobTest {

    private Context context;
    private MtsStubServer server;
    private String categories;
    private b error;
    private boolean done;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        jp.norvemex.mobileid.a.Logger.initialize(context, "PackInstaller", 2);
    }

    @After
    public void tearDown() {
        server.stop();
        RequestManager.setConfigItem(null);
    }

    private void requestCategories(boolean reject) throws Exception {
        server = new MtsStubServer(reject);
        final String host = server.url();
        RequestManager.setConfigItem(key -> key.endsWith("HostName") ? host
                : new jp.norvemex.mobileid.http.a.a.c().getIDItemValue(key));
        new MTSClient(context).requestCategories(new DiscoveryCallbacks() {
            @Override
            public void onCategories(String response, b err) {
                categories = response;
                error = err;
                done = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done);
    }

    @Test
    public void registersThenFetchesCategories() throws Exception {
        requestCategories(false);

        assertNull(error);
        assertEquals(MtsStubServer.CATEGORIES, categories);
        assertEquals(MtsStubServer.CONTEXT_ID, new MTSClient(context).getContextId());
        assertEquals(Arrays.asList("POST /oem/v1/device/register",
                "GET /market/v1/category/discovery/" + MtsStubServer.CONTEXT_ID), server.paths);
    }

    @Test
    public void rejectedRegistrationEndsWithRejectError() throws Exception {
        requestCategories(true);

        assertNull(categories);
        assertTrue(error.a().a(d.j));
        assertNull(new MTSClient(context).getContextId());
        assertEquals(Arrays.asList("POST /oem/v1/device/register"), server.paths);
    }

    private abstract static class DiscoveryCallbacks implements DiscoveryClient.DiscoveryCallbacks {
        public void onBundlesForCategory(String r, long categoryId, int page, b response) {}
        public void onPayload(String r, long packId, b response) {}
        public void onMtsPackSearch(String r, b downloadPackages) {}
        public void onTandCs(String r, long packId, b response) {}
        public void onPackByID(String r, long id, b packResponse) {}
    }
}
