package jp.norvemex.mobileid.http.tasks.d;

import java.util.Map;

/** Result of a file download: the response headers and the temp file holding the body. */
public class i {
    public final Map<String, String> b;
    public final String e;

    public i(Map<String, String> headers, String tempFilePath) {
        b = headers;
        e = tempFilePath;
    }
}
