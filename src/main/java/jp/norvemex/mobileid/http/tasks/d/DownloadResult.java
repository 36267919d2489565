package jp.norvemex.mobileid.http.tasks.d;

import java.util.Map;

/** Result of a file download: the response headers and the temp file holding the body. */
public class DownloadResult {
    public final Map<String, String> headers;
    public final String tempFilePath;

    public DownloadResult(Map<String, String> headers, String tempFilePath) {
        this.headers = headers;
        this.tempFilePath = tempFilePath;
    }
}
