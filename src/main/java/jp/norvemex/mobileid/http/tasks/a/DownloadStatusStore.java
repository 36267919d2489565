package jp.norvemex.mobileid.http.tasks.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.http.tasks.d.FileDownloadRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * Download status of batches and of their contents ("STATUS_RUNNING", "STATUS_PENDING",
 * "STATUS_SUCCESS"), kept across a pause so that a resumed batch skips the finished contents.
 */
public class DownloadStatusStore {

    private static final String PREFS = "mts_download_status";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the status of a batch. */
    public static void setBatchStatus(Context context, long batchId, String status) {
        prefs(context).edit().putString(String.valueOf(batchId), status).apply();
    }

    /** Sets the status of one content of a batch; null forgets it. */
    public static void setContentStatus(Context context, long batchId, long contentId, String status) {
        String key = batchId + "_" + contentId;
        if (status == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, status).apply();
        }
    }

    /** Ids of the batches whose status is "STATUS_PENDING" (paused for want of a connection). */
    public static List<Long> getPendingBatchIds(Context context) {
        List<Long> batchIds = new ArrayList<Long>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (!entry.getKey().contains("_") && "STATUS_PENDING".equals(entry.getValue())) {
                batchIds.add(Long.parseLong(entry.getKey()));
            }
        }
        return batchIds;
    }

    /** Gives the request the status its content has in the batch. */
    public static FileDownloadRequest withContentStatus(Context context, FileDownloadRequest request, long batchId) {
        request.setStatus(prefs(context).getString(batchId + "_" + request.getContentId(), ""));
        return request;
    }

    /** Bytes of the request already downloaded in the batch: all of them once it succeeded. */
    public static int getDownloadedBytes(Context context, DownloadRequest request, long batchId) {
        String status = prefs(context).getString(batchId + "_" + request.getId(), "");
        return "STATUS_SUCCESS".equals(status) ? (int) request.getSize() : 0;
    }
}
