package jp.norvemex.mobileid.http.tasks.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;

/** Rules the pack installer's network layer rests on: error kinds, the context-id store, checksums. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        jp.norvemex.mobileid.a.Logger.initialize(context, "PackInstaller", 2);
    }

    @Test
    public void volleyErrorsBecomeErrorKinds() {
        ErrorCode timeout = NetworkUtil.toErrorInfo(new TimeoutError()).getErrorCode();
        assertTrue(timeout.hasReason(ErrorCode.REASON_TIMEOUT));
        assertFalse(timeout.hasReason(ErrorCode.REASON_NO_CONNECTION) || timeout.hasReason(ErrorCode.ERROR_REQUEST));
        assertTrue(NetworkUtil.toErrorInfo(new NoConnectionError()).getErrorCode().hasReason(ErrorCode.REASON_NO_CONNECTION));

        ErrorInfo http = NetworkUtil.toErrorInfo(new VolleyError(new NetworkResponse(422, "{\"errorCode\":\"1\"}".getBytes(),
                Collections.<String, String>emptyMap(), false)));
        assertTrue(http.getErrorCode().hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE));
        assertEquals(422, http.getErrorCode().getHttpStatus());
        assertEquals("{\"errorCode\":\"1\"}", http.getBody());

        // errors are told apart by their reason, whatever their kind
        assertEquals(" REASON_USE_WIFI", MtsDataServerManager.getErrorMessage(new ErrorCode(ErrorCode.ERROR_DOWNLOAD, ErrorCode.REASON_USE_WIFI)));
    }

    @Test
    public void contextIdIsStoredSentAndReset() {
        assertNull(jp.norvemex.mobileid.http.tasks.c.ContextIdStore.get(context));
        assertFalse(NetworkUtil.getBaseHeaders(context).containsKey("x-context-id"));

        jp.norvemex.mobileid.http.tasks.c.ContextIdStore.set(context, "ctx-1");
        assertEquals("ctx-1", NetworkUtil.getBaseHeaders(context).get("x-context-id"));
        final Object[] result = new Object[3];
        RegisterDevice.assertContextId(context, (data, status, error) -> {
            result[0] = data;
            result[1] = status;
            result[2] = error;
        });
        assertEquals("ctx-1", result[0]);
        assertEquals(200, result[1]);
        assertNull(result[2]);

        new MTSClient(context).resetContextId();
        assertNull(jp.norvemex.mobileid.http.tasks.c.ContextIdStore.get(context));
    }

    @Test
    public void downloadedFileMustMatchItsMd5() throws Exception {
        File file = new File(context.getCacheDir(), "content.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes());
        }
        assertTrue(NetworkUtil.checkMd5("900150983CD24FB0D6963F7D28E17F72", file));
        assertFalse(NetworkUtil.checkMd5("00000000000000000000000000000000", file));
        assertFalse(NetworkUtil.checkMd5(null, file));
    }
}
