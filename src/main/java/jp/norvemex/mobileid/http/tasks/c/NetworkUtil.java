package jp.norvemex.mobileid.http.tasks.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mobileid.http.a.a.ErrorCode;

/** Utilities of the network layer. */
public class NetworkUtil {

    /** The headers every request carries: a new map on each call. */
    public static Map<String, String> getBaseHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        String contextId = ContextIdStore.get(context);
        if (contextId != null) {
            headers.put("x-context-id", contextId);
        }
        return headers;
    }

    /** Path segment between the host and the request path; none is configured. */
    public static String getPathSegment(Context context) {
        return "";
    }

    /** The default payload saved by the last default pack, or null when there is none. */
    public static String getDefaultPayload(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("default_payload_")) {
                    try {
                        return read(new FileInputStream(file));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The text of an asset file, or null when it cannot be read. */
    public static String readAsset(Context context, String fileName) {
        try {
            return read(context.getAssets().open(fileName));
        } catch (IOException e) {
            return null;
        }
    }

    /** Converts a Volley error into the callbacks' error, with the HTTP status and body if any. */
    public static jp.norvemex.mobileid.http.a.a.ErrorInfo toErrorInfo(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (error instanceof TimeoutError) {
            return new jp.norvemex.mobileid.http.a.a.ErrorInfo(new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_TIMEOUT));
        } else if (error instanceof NoConnectionError) {
            return new jp.norvemex.mobileid.http.a.a.ErrorInfo(new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_NO_CONNECTION));
        } else if (response != null) {
            String body = response.data != null ? new String(response.data) : null;
            return new jp.norvemex.mobileid.http.a.a.ErrorInfo(new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_UNHANDLED_HTTP_CODE, response.statusCode), body);
        }
        return new jp.norvemex.mobileid.http.a.a.ErrorInfo(new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_UNKNOWN));
    }

    public static String describe(ErrorCode error) {
        return String.valueOf(error);
    }

    /** True when the file's MD5 is the given hex digest. */
    public static boolean checkMd5(String md5, File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : digest.digest()) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    /** Moves a downloaded file to its target path. */
    public static void moveFile(String fromPath, String toPath) throws IOException {
        File to = new File(toPath);
        to.getParentFile().mkdirs();
        if (!new File(fromPath).renameTo(to)) {
            throw new IOException("cannot move " + fromPath + " to " + toPath);
        }
    }

    /** Deletes the temp file of a content and forgets its download status. */
    public static void cleanUp(Context context, long batchId, long contentId, String tempFilePath) {
        if (tempFilePath != null) {
            new File(tempFilePath).delete();
        }
        jp.norvemex.mobileid.http.tasks.a.DownloadStatusStore.setContentStatus(context, batchId, contentId, null);
    }

    /** True when a network is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
