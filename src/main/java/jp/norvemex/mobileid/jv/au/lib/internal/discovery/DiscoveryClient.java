package jp.norvemex.mobileid.jv.au.lib.internal.discovery;

import android.content.Context;

import java.util.List;

import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * Base for discovery clients. The request methods return nothing; the callback interfaces below
 * carry a requestIdentifier or id so a listener can match each response to its request.
 */
public abstract class DiscoveryClient {

    /*********************************************************************************************
     *************************************** Callbacks *******************************************
     ********************************************************************************************/
    public interface DiscoveryCallbacks{
        public void onCategories(String requestIdentifier, ErrorInfo response);
        public void onBundlesForCategory(String requestIdentifier, long categoryId, int page, ErrorInfo response);
        public void onPayload(String requestIdentifier, long packId, ErrorInfo response);
        public void onMtsPackSearch(String requestIdentifier, ErrorInfo downloadPackages);
        public void onTandCs(String requestIdentifier, long packId, ErrorInfo response);
        public void onPackByID(String requestIdentifier, long id, ErrorInfo packResponse);
    }

    /**
     * Single downloads are reported by downloadId and batch downloads by batchId, each with its
     * own progress, complete and paused events.
     */
    public interface DownloadCallbacks{
        public void onProgressUpdate(long downloadId, int progress);
        public void onDownloadComplete(long downloadId, ErrorInfo response);
        public void onDownloadPaused(long downloadId);

        public void onBatchProgressUpdate(long batchId, int progress);
        public void onBatchComplete(long batchId, ErrorInfo response);
        public void onBatchPaused(long batchId);
    }

    public interface UpdateCallbacks {
        public void onPackVersion(String requestIdentifier, ErrorInfo response);
    }

    private final Context mContext;

    /*********************************************************************************************
     ************************************* Network requests **************************************
     ********************************************************************************************/

    public DiscoveryClient(Context context) {
        // Only the application context is kept, so the client never holds on to the Activity or
        // Service that created it. A null context throws here.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the application context.
     */
    public Context getContext(){return mContext;}

    /**
     * Request the core payload.
     */
    public abstract void requestCorePayload();

    /**
     * Request the payload of a pack.
     * @param corePackId
     */
    public abstract void requestPayload(final long corePackId);

    /**
     * Return the categories.
     */
    public abstract void requestCategories();

    /**
     * Get the bundles for the category.
     * @param categoryId
     * @param page
     */
    public abstract void requestBundlesForCategory(long categoryId, int page, int mcc);

    /**
     * Return the TandCs for the pack.
     * @param packId
     * @param contentId
     */
    public abstract void getTandCs(String packId, long contentId);

    /**
     * Request a pack by its identifier.
     * @param identifier
     */
    public abstract void requestPackByID(long identifier);

    /**
     * Search for pack, but send the enterprise too
     * @param enterprise
     */
    public abstract void searchPack(String enterprise);

    /**
     * Request the default payload.
     */
    public abstract void requestDefaultPayload();

    /**
     * Requests re-registration.
     */
    public abstract void requestReRegister();

    /**
     * Request the download of a single content.
     *
     * @return - boolean.
     */
    public abstract boolean downloadContent(DownloadRequest request);

    /**
     * Request de download of all content on the list.
     *
     * @return - boolean.
     */
    public abstract boolean downloadContent(long packId, List<DownloadRequest> requestList);

    /**
     * Cancel a download currently running.
     * @param downloadId
     */
    public abstract void cancelDownload(final String downloadId);

    /**
     * Does this client is currently downloading that id?
     */
    public abstract boolean isDownloading(String id);

    /**
     * Does this client is currently downloading that batch id?
     */
    public abstract boolean isDownloadingBatch(long id);

    /**
     * Cancel a batch download currently running.
     */
    public abstract void cancelBatch(final long cancelBatchId);

    /**
     * Like the other requests this returns nothing; it takes the pack id as a String, unlike the
     * long ids used by requestPayload and requestPackByID.
     */
    public abstract void packVersion(final String packId);
}
