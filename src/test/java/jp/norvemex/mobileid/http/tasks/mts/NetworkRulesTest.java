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

import jp.norvemex.mobileid.http.a.a.b;
import jp.norvemex.mobileid.http.a.a.d;
import jp.norvemex.mobileid.http.tasks.c.c;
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
        d timeout = c.a(new TimeoutError()).a();
        assertTrue(timeout.a(d.h));
        assertFalse(timeout.a(d.c) || timeout.a(d.a));
        assertTrue(c.a(new NoConnectionError()).a().a(d.c));

        b http = c.a(new VolleyError(new NetworkResponse(422, "{\"errorCode\":\"1\"}".getBytes(),
                Collections.<String, String>emptyMap(), false)));
        assertTrue(http.a().a(d.e));
        assertEquals(422, http.a().b());
        assertEquals("{\"errorCode\":\"1\"}", http.b());

        // errors are told apart by their reason, whatever their kind
        assertEquals(" REASON_USE_WIFI", MtsDataServerManager.getErrorMessage(new d(d.b, d.k)));
    }

    @Test
    public void contextIdIsStoredSentAndReset() {
        assertNull(jp.norvemex.mobileid.http.tasks.c.b.a(context));
        assertFalse(c.a(context).containsKey("x-context-id"));

        jp.norvemex.mobileid.http.tasks.c.b.a(context, "ctx-1");
        assertEquals("ctx-1", c.a(context).get("x-context-id"));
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
        assertNull(jp.norvemex.mobileid.http.tasks.c.b.a(context));
    }

    @Test
    public void downloadedFileMustMatchItsMd5() throws Exception {
        File file = new File(context.getCacheDir(), "content.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes());
        }
        assertTrue(c.a("900150983CD24FB0D6963F7D28E17F72", file));
        assertFalse(c.a("00000000000000000000000000000000", file));
        assertFalse(c.a(null, file));
    }
}
