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
 * the request id, so RequestQueueManager can cancel it.
 */
public class FileDownloadRequest extends com.android.volley.Request<DownloadResult> {

    public interface Listener {
        void onProgressUpdate(FileDownloadRequest request, long bytesThisTransfer, long totalBytesSoFar, long bytesTotal);

        void onDownloadComplete(long contentID, jp.norvemex.mobileid.http.a.a.ErrorInfo error, DownloadResult downloadContainer);

        DiscoveryClient.DownloadCallbacks getDownloadCallbacks();
    }

    private final DownloadRequest mRequest;
    private final Listener mListener;
    private String mStatus = "";

    public FileDownloadRequest(int method, DownloadRequest request, Listener listener) {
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
    public long getContentId() {
        return mRequest.getId();
    }

    /** Download status of the content in its batch. */
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /** Temp file path. */
    public String getTempFilePath(Context context) {
        return mRequest.getTempFilePath();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mRequest.getHeaders();
    }

    @Override
    protected Response<DownloadResult> parseNetworkResponse(NetworkResponse response) {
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
        return Response.success(new DownloadResult(response.headers, temp.getPath()), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(DownloadResult response) {
        mListener.onDownloadComplete(getContentId(), null, response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mListener.onDownloadComplete(getContentId(), jp.norvemex.mobileid.http.tasks.c.NetworkUtil.toErrorInfo(error), null);
    }
}
