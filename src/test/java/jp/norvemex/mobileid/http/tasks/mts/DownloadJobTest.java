package jp.norvemex.mobileid.http.tasks.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.stub.MtsStubServer;

/** Job: download a pack's contents — connection check, download, checksum, move to the target. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    private MtsStubServer server;
    private boolean done;
    private ErrorInfo error;

    @After
    public void tearDown() {
        server.stop();
        RequestManager.setConfigItem(null);
    }

    @Test
    public void batchIsDownloadedCheckedAndMoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        jp.norvemex.mobileid.a.Logger.initialize(context, "PackInstaller", 2);
        server = new MtsStubServer(false);
        final String host = server.url();
        RequestManager.setConfigItem(key -> key.endsWith("HostName") ? host
                : "keepalivePage".equals(key) ? MtsStubServer.KEEP_ALIVE_PAGE
                : new jp.norvemex.mobileid.http.a.a.DefaultConfigItem().getIDItemValue(key));
        File folder = new File(context.getFilesDir(), "pack12");
        folder.mkdirs();
        DownloadRequest request = new DownloadRequest(5, MtsStubServer.CONTENT.length(),
                host + MtsStubServer.CONTENT_PATH, null, "content.bin", "1", folder.getPath(), null);

        new MTSClient(context).requestDownload(12L, Collections.singletonList(request), new DownloadCallbacks() {
            @Override
            public void onBatchComplete(long batchId, ErrorInfo response) {
                error = response;
                done = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertTrue(done);
        assertNull(error);
        assertEquals(MtsStubServer.CONTENT, new String(Files.readAllBytes(new File(folder, "content.bin").toPath())));
        assertFalse(new File(request.getTempFilePath()).exists());
        assertEquals(MtsStubServer.KEEP_ALIVE_PAGE, server.paths.get(0).substring(4));
    }

    private abstract static class DownloadCallbacks implements DiscoveryClient.DownloadCallbacks {
        public void onProgressUpdate(long downloadId, int progress) {}
        public void onDownloadComplete(long downloadId, ErrorInfo response) {}
        public void onDownloadPaused(long downloadId) {}
        public void onBatchProgressUpdate(long batchId, int progress) {}
        public void onBatchPaused(long batchId) {}
    }
}
