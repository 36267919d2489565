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

import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: browse the catalog — register the device, then fetch the categories (stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobTest {

    private Context context;
    private MtsStubServer server;
    private String categories;
    private ErrorInfo error;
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
                : new jp.norvemex.mobileid.http.a.a.DefaultConfigItem().getIDItemValue(key));
        new MTSClient(context).requestCategories(new DiscoveryCallbacks() {
            @Override
            public void onCategories(String response, ErrorInfo err) {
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
        assertTrue(error.getErrorCode().hasReason(ErrorCode.REASON_REJECT_REGISTRATION));
        assertNull(new MTSClient(context).getContextId());
        assertEquals(Arrays.asList("POST /oem/v1/device/register"), server.paths);
    }

    private abstract static class DiscoveryCallbacks implements DiscoveryClient.DiscoveryCallbacks {
        public void onBundlesForCategory(String r, long categoryId, int page, ErrorInfo response) {}
        public void onPayload(String r, long packId, ErrorInfo response) {}
        public void onMtsPackSearch(String r, ErrorInfo downloadPackages) {}
        public void onTandCs(String r, long packId, ErrorInfo response) {}
        public void onPackByID(String r, long id, ErrorInfo packResponse) {}
    }
}
