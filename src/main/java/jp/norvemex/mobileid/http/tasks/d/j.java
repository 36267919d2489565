package jp.norvemex.mobileid.http.tasks.d;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * Downloads one DownloadRequest into its temp file (target folder, name + ".tmp"). Tagged with
 * the request id, so g can cancel it.
 */
public class j extends com.android.volley.Request<i> {

    public interface a {
        void onProgressUpdate(j request, long bytesThisTransfer, long totalBytesSoFar, long bytesTotal);

        void onDownloadComplete(long contentID, jp.norvemex.mobileid.http.a.a.b error, i downloadContainer);

        DiscoveryClient.DownloadCallbacks getDownloadCallbacks();
    }

    private final DownloadRequest mRequest;
    private final a mListener;
    private String mStatus = "";

    public j(int method, DownloadRequest request, a listener) {
        super(method, request.getUrl(), null);
        mRequest = request;
        mListener = listener;
        setTag(request.getId());
        setShouldCache(false);
        if (request.getTempFilePath() == null) {
            request.setTempFilePath(request.getLocalFile() + File.separator + request.getName() + ".tmp");
        }
    }

    /** Content id. */
    public long f() {
        return mRequest.getId();
    }

    /** Download status of the content in its batch. */
    public String t() {
        return mStatus;
    }

    public void a(String status) {
        mStatus = status;
    }

    /** Temp file path. */
    public String a(Context context) {
        return mRequest.getTempFilePath();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mRequest.getHeaders();
    }

    @Override
    protected Response<i> parseNetworkResponse(NetworkResponse response) {
        File temp = new File(mRequest.getTempFilePath());
        try {
            temp.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(response.data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
        long length = response.data.length;
        if (length > 0) {
            mListener.onProgressUpdate(this, length, length, length);
        }
        return Response.success(new i(response.headers, temp.getPath()), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(i response) {
        mListener.onDownloadComplete(f(), null, response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mListener.onDownloadComplete(f(), jp.norvemex.mobileid.http.tasks.c.c.a(error), null);
    }
}
