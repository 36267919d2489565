/*
 * Starts a batch of file downloads after checking storage space and, when every request asks for
 * it, the mobile data size limit, then verifying the server connection through ConnectVerify.
 * Callers are registered per batch id in the shared batchDownloadCallbackHashMap. The first caller
 * for an id queues one SingleFileDownload per request, and later callers only join the list and
 * receive the same notifications. One InternalBatchDownloadListener per queued set of requests
 * counts finished files, reports combined progress and checks each file's MD5. At the end it moves
 * all temp files into place, fails the batch or, after a timeout, marks it paused.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.a.DownloadStatusStore;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.DownloadResult;
import jp.norvemex.mobileid.http.tasks.d.FileDownloadRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

public class BatchFileDownload {
    private final Logger log = Logger.getLogger(BatchFileDownload.class);

    /**
     * Passed into each SingleFileDownload; this class does not read it itself.
     */
    Map<Long, List<Pair<DownloadRequest,? extends FileDownloadRequest.Listener>>> downloadCallbackHashMap;
    /**
     * Maps a batch id to every caller waiting on that batch, each paired with the request list it
     * submitted. The decision whether to queue downloads is made while holding this map's own
     * lock.
     */
    Map<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap;
    Context context;
    private final long batchId;

    public BatchFileDownload(Context context, long batchId, Map<Long, List<Pair<DownloadRequest,? extends FileDownloadRequest.Listener>>> downloadCallbackHashMap,
                             ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap) {
        this.downloadCallbackHashMap = downloadCallbackHashMap;
        this.batchDownloadCallbackHashMap = batchDownloadCallbackHashMap;
        this.context = context;
        this.batchId = batchId;
    }

    /**
     * Each check reports its own failure through downloadCallbacks, so an early return needs no
     * further callback. The connection check runs on both paths, and only the mobile size check is
     * optional. Both paths end in ConnectVerifyCallbackHelper.onComplete.
     */
    public void call(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks) {
        log.d("call()");
        if(isEnoughSpace(reqs,downloadCallbacks)) {
            if (isNeedToCheckNetworkPackSize(reqs)) {
                if (!isAvaiableMobileNetworkPackSize(reqs, downloadCallbacks)) {
                    return;
                } else {
                    RequestCallbacks rqCallbacks = new ConnectVerifyCallbackHelper(reqs, downloadCallbacks);
                    ConnectVerify.checkConnectedbyServer(context, rqCallbacks);
                }
            } else {
                RequestCallbacks rqCallbacks = new ConnectVerifyCallbackHelper(reqs, downloadCallbacks);
                ConnectVerify.checkConnectedbyServer(context, rqCallbacks);
            }
        }
    }

    /**
     * Unlike call, this skips the storage check and passes a null callback, so a mobile size
     * failure is reported to every caller already registered for the batch instead.
     */
    public void callforResume(List<DownloadRequest> reqs){
        if (isNeedToCheckNetworkPackSize(reqs)) {
            if (!isAvaiableMobileNetworkPackSize(reqs, null)) {
                return;
            } else {
                RequestCallbacks rqCallbacks = new ConnectVerifyCallbackResumeHelper(reqs);
                ConnectVerify.checkConnectedbyServer(context, rqCallbacks);
            }
        } else {
            RequestCallbacks rqCallbacks = new ConnectVerifyCallbackResumeHelper(reqs);
            ConnectVerify.checkConnectedbyServer(context, rqCallbacks);
        }
    }

    /**
     * Handles the server connection result for a new request and decides whether this caller
     * starts the downloads or joins those already queued for the batch.
     */
    public class ConnectVerifyCallbackHelper implements RequestCallbacks {
        List<DownloadRequest> reqs;
        DiscoveryClient.DownloadCallbacks downloadCallbacks;

        public ConnectVerifyCallbackHelper(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks){
            this.reqs = reqs;
            this.downloadCallbacks = downloadCallbacks;
        }

        @Override
        public void onComplete(String data, int statusCode, jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
            if (error == null) {
                Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = Pair.create(downloadCallbacks, reqs);
                // The map lock makes the check and the insert one step, so two callers for the
                // same batch cannot both queue downloads. The listener's completion handling takes
                // the same lock.
                synchronized (batchDownloadCallbackHashMap) {
                    if (batchDownloadCallbackHashMap.containsKey(batchId)) {
                        // The batch is already running, so this caller only joins and hears from
                        // the existing listener; its reqs are not queued a second time.
                        batchDownloadCallbackHashMap.get(batchId).add(pair);
                    } else {
                        // A CopyOnWriteArrayList lets moveFileAndCallback remove entries while
                        // iterating over them, and lets progress updates iterate without locking.
                        CopyOnWriteArrayList<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = new CopyOnWriteArrayList<>();
                        pairList.add(pair);

                        batchDownloadCallbackHashMap.put(batchId, pairList);
                        addRequestQueue(reqs);
                    }
                }
            } else {
                NetworkUtil.describe(error.getErrorCode());
                // The connection error goes only to this caller's onBatchComplete; nothing is
                // stored in the map.
                downloadCallbacks.onBatchComplete(batchId, error);
            }
        }
    }

    public class ConnectVerifyCallbackResumeHelper implements RequestCallbacks {
        List<DownloadRequest> reqList;

        public ConnectVerifyCallbackResumeHelper(List<DownloadRequest> reqList){
            this.reqList = reqList;
        }

        @Override
        public void onComplete(String data, int statusCode, jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
            // On success the requests are queued again without touching the callback map, so
            // callers registered earlier keep their entries. On failure no callback is invoked;
            // only the receiver registration and a log entry happen.
            if (error == null) {
                addRequestQueue(reqList);
            } else {
                RequestManager.registerConnectionReceiver();
                String errorString = NetworkUtil.describe(error.getErrorCode());
                log.i("ConnectVerifyCallbackResumeHelper() error:" + errorString);
            }
        }
    }

    private void addRequestQueue(List<DownloadRequest> reqs){
        log.d("addRequestQueue()");
        // Stored byte counts must be set before the listener is built, because its constructor
        // sums getBytesSofar into the starting progress. In the other order a resumed batch would
        // start counting from zero.
        for (DownloadRequest req : reqs) {
            req.setBytesSofar(DownloadStatusStore.getDownloadedBytes(context, req, batchId));
        }
        // One listener is shared by all requests of this batch, so its counter reaches zero only
        // after every file has reported completion.
        InternalBatchDownloadListener batchListener = new InternalBatchDownloadListener(batchId, reqs);
        for (DownloadRequest req : reqs) {
            SingleFileDownload download = new SingleFileDownload(context, req, downloadCallbackHashMap);
            download.addRequestQueue(batchId,batchListener);
        }
    }

    /**
     * Passes only when free space exceeds three times the total requested size, e.g. 100 MB of
     * requests needs more than 300 MB free. On failure the caller gets onBatchComplete with a REASON_NO_SPACE
     * error. An empty list fails, since 0 > 0 is false.
     */
    private boolean isEnoughSpace(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks){
        boolean result;
        long localPathFreeSizeTotal = 0L;
        long downloadRequestSizeTotal = 0L;
        // Free space is read from each request's local path and overwritten on every pass, so the
        // value compared is the one from the last request in the list.
        for (DownloadRequest req : reqs) {
            File f = new File(req.getLocalFile());
            long lSize =  req.getSize();
            localPathFreeSizeTotal = f.getFreeSpace();
            downloadRequestSizeTotal += lSize;
        }
        if(localPathFreeSizeTotal > downloadRequestSizeTotal * 3){
            result = true;
        }else{
            ErrorCode errorObj =new ErrorCode(ErrorCode.ERROR_DOWNLOAD, ErrorCode.REASON_NO_SPACE);
            jp.norvemex.mobileid.http.a.a.ErrorInfo error = new jp.norvemex.mobileid.http.a.a.ErrorInfo(errorObj);
            downloadCallbacks.onBatchComplete(batchId, error);
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when every request asks for the mobile size check; one request without the
     * flag turns the check off for the whole batch. An empty list returns true.
     */
    private boolean isNeedToCheckNetworkPackSize(List<DownloadRequest> reqs){
        boolean result = true;
        for (DownloadRequest req : reqs) {
            if(req.getIsNeedCheckMobileNetworkPackSize()){
                continue;
            }else{
                result = false;
            }
        }
        return result;
    }

    private boolean isAvaiableMobileNetworkPackSize(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCB){
        boolean result = true;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if(mWifi != null){
            // The limit applies only when the active network is mobile or WiMAX and is available.
            // With no active network, or any other type, the result stays true.
            if((mWifi.getType() == ConnectivityManager.TYPE_MOBILE || mWifi.getType() == ConnectivityManager.TYPE_WIMAX) && mWifi.isAvailable()){
                long sizeTotal = 0;
                for (DownloadRequest req :reqs) {
                    sizeTotal += req.getSize();
                }
                // Bytes are truncated to whole megabytes: 157,286,400 bytes gives 150, which fails
                // against a configured limit of 150 or less and passes against 151.
                int sizeTotalMb = (int)(sizeTotal/1024/1024);
                int maxMobileNetworkPackSise = Integer.valueOf(ConfigItemsHubble.getValue(ConfigItemsHubble.MAX_MOBILE_NETWORK_PACK_SIZE)).intValue();
                if(sizeTotalMb >= maxMobileNetworkPackSise){
                    ErrorCode errorObj =new ErrorCode(ErrorCode.ERROR_DOWNLOAD, ErrorCode.REASON_USE_WIFI);
                    jp.norvemex.mobileid.http.a.a.ErrorInfo error = new jp.norvemex.mobileid.http.a.a.ErrorInfo(errorObj);
                    // The call path passes a caller, and only that caller hears. The resume path
                    // passes null, so every caller registered for the batch is told.
                    if(downloadCB != null){
                        downloadCB.onBatchComplete(batchId, error);
                    }else{
                        List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);
                        if(pairList != null) {
                            Iterator<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> it = pairList.iterator();
                            while(it.hasNext()){
                                Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = it.next();
                                DiscoveryClient.DownloadCallbacks downloadCallBacks = pair.first;

                                downloadCallBacks.onBatchComplete(batchId, error);
                            }
                        }
                    }

                    // The batch is cancelled only after the callers have been told.
                    MTSClient mtsClient = new MTSClient(context);
                    mtsClient.cancelBatchByID(batchId, false, false, true);

                    result = false;
                }else{
                    result = true;
                }
            }
        }
        return result;
    }

    private class InternalBatchDownloadListener implements FileDownloadRequest.Listener{
        List<DownloadRequest> reqs;
        private final long batchId;
        /**
         * Counts requests still outstanding and is decremented once per onDownloadComplete,
         * whether or not it carried an error.
         */
        private int reqsTotal = 0;

        /**
         * Last percentage sent, so callbacks fire only when the whole-number value changes.
         */
        private int percentComplete;
        /**
         * Counts bytes received in this run, while byteSizePackDownloadInit holds bytes already on
         * disk when queued, so progress includes earlier runs.
         */
        private long byteSizePackDownload = 0;
        private long byteSizePackDownloadInit = 0;
        int retryChecksumCount = 0;
        /**
         * Only the first error in a batch is acted on; later ones just decrement the counter.
         */
        private boolean hasErrorHappen = false;
        /**
         * Set when the first error is a timeout. Pause callbacks then wait until reqsTotal reaches
         * zero.
         */
        private boolean hasTimeoutHappen = false;


        public InternalBatchDownloadListener(long batchId, List<DownloadRequest> reqs) {
            this.reqs = reqs;
            this.batchId = batchId;
            if(reqs != null){
                reqsTotal = reqs.size();
            }
            for (DownloadRequest req : reqs) {
                byteSizePackDownloadInit += req.getBytesSofar();
            }
        }


        @Override
        public void onProgressUpdate(FileDownloadRequest downloadTask, long bytesThisTransfer, long totalBytesSoFar, long bytesTotal) {

            byteSizePackDownload += bytesThisTransfer;
            long packSize = getPackSize();
            // For example, requests of 600 and 400 bytes give packSize 1000. With 300 bytes from
            // an earlier run and 200 received now, (200 + 300) * 100 / 1000 = 50 percent.
            int percentCompleteTmp = (int)((byteSizePackDownload + byteSizePackDownloadInit)*100/packSize);
            if(percentCompleteTmp != percentComplete){
                percentComplete = percentCompleteTmp;
                List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);
                if(pairList != null) {
                    Iterator<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> it = pairList.iterator();
                    while(it.hasNext()){
                        Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = it.next();
                        DiscoveryClient.DownloadCallbacks downloadCallBacks = pair.first;
                        downloadCallBacks.onBatchProgressUpdate(batchId, percentComplete);

                    }
                }

                // The batch status is written only when the percentage changes, not on every
                // chunk.
                DownloadStatusStore.setBatchStatus(context, batchId, "STATUS_RUNNING");
            }
        }


        @Override
        public void onDownloadComplete(long contentId, jp.norvemex.mobileid.http.a.a.ErrorInfo error, DownloadResult response) {
            // Takes the same lock as ConnectVerifyCallbackHelper, so counter updates, callbacks
            // and map removal cannot interleave with a new caller joining the batch.
            synchronized (batchDownloadCallbackHashMap) {
                reqsTotal --;
                log.d("reqsTotal = " + reqsTotal);
                if(error != null) {
                    if (!hasErrorHappen) {
                        String errorString = NetworkUtil.describe(error.getErrorCode());
                        log.i("onDownloadComplete() error:" + errorString);

                        hasErrorHappen = true;
                        // A timeout cancels with the final flag false and sends no callbacks yet.
                        // Pause is reported further down once all requests have finished.
                        if (isPauseState(error)) {
                            hasTimeoutHappen = true;
                            MTSClient mtsClient = new MTSClient(context);
                            mtsClient.cancelBatchByID(batchId, false, false, false);
                        } else {
                            cancelAndCallback(error, contentId);
                        }
                    }
                }else{
                    if (response != null) {

                        // The expected MD5 comes from the x-file-md5 response header and is
                        // compared against the downloaded temp file.
                        String fileMd5 = response.headers.get("x-file-md5");
                        File tmpFile = new File(response.tempFilePath);
                        boolean checkSumResult = NetworkUtil.checkMd5(fileMd5,tmpFile);
                        if(!checkSumResult){
                            log.d("onDownloadComplete() contentId:" + contentId + " check sum fail:");

                            // A mismatch fails the batch's callers there, and the return skips the
                            // success and pause checks below.
                            cancelAndCallbackforChecksum(contentId);

                            return;
                        }else {
                            DownloadStatusStore.setContentStatus(context, batchId, contentId, "STATUS_SUCCESS");
                        }
                    }
                    // Files are moved only after the last request has finished and no request in
                    // the batch reported an error.
                    if(reqsTotal == 0 && !hasErrorHappen ) {
                        log.d("onDownloadComplete() this:" + this);

                        moveFileAndCallback();

                    }
                }
                // Reached on the last completion of a batch whose first error was a timeout; each
                // registered caller is then told the batch is paused.
                if(reqsTotal == 0 && hasTimeoutHappen){
                    List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);
                    if(pairList != null) {
                        Iterator<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> it = pairList.iterator();
                        while (it.hasNext()) {
                            Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = it.next();
                            DiscoveryClient.DownloadCallbacks downloadCallBacks = pair.first;
                            onDownloadPaused(downloadCallBacks);

                        }
                    }
                }
            }
        }


        @Override
        public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
            return null;
        }

        public Long getBatchID() {
            return batchId;
        }

        public void onDownloadPaused(DiscoveryClient.DownloadCallbacks downloadCallbacks) {
            log.d("onDownloadPaused was called");
            // The status is set to pending before the caller is notified. The connection receiver
            // is registered after.
            DownloadStatusStore.setBatchStatus(context, batchId, "STATUS_PENDING");
            downloadCallbacks.onBatchPaused(batchId);

            RequestManager.registerConnectionReceiver();
        }

        private long getPackSize(){
            long result = 0;
            synchronized (reqs) {
                for (DownloadRequest req : reqs) {
                    long lSize =  req.getSize();
                    result += lSize;
                }
            }
            return result;
        }

        /**
         * Does nothing when no caller is registered for the batch, not even the cancel. For a
         * non-timeout error it cancels with the last flag true, then sends every caller
         * onDownloadComplete for the failed content followed by onBatchComplete with the same
         * error.
         */
        private void cancelAndCallback(jp.norvemex.mobileid.http.a.a.ErrorInfo error,long contentId){

            List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);

            if(pairList != null) {
                MTSClient mtsClient = new MTSClient(context);

                if(pairList != null) {
                    log.d("cancelAndCallback() batchDownloadCallbackHashMap pairList size = " + pairList.size());
                }

                if(isPauseState(error)) {
                    mtsClient.cancelBatchByID(batchId, false, false, false);
                    for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
                        onDownloadPaused(pair.first);
                    }
                }else{
                    mtsClient.cancelBatchByID(batchId, false, false, true);
                    for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
                        DiscoveryClient.DownloadCallbacks downloadCallbacks = pair.first;
                        downloadCallbacks.onDownloadComplete(contentId,error);
                        downloadCallbacks.onBatchComplete(batchId,error);

                    }

                }
            }
        }
        /**
         * Callers are notified before the cancel. Removing the map entry afterwards means a later
         * completion finds no callers for this batch.
         */
        private void cancelAndCallbackforChecksum(long contentId){
            // isNeedretryDownload always returns false, so a checksum mismatch always fails the
            // batch with a REASON_CHECKSUM_FAILED error.
            if(!isNeedretryDownload(contentId)) {
                ErrorCode errorObj =new ErrorCode(ErrorCode.ERROR_DOWNLOAD, ErrorCode.REASON_CHECKSUM_FAILED);
                jp.norvemex.mobileid.http.a.a.ErrorInfo error = new jp.norvemex.mobileid.http.a.a.ErrorInfo(errorObj);

                List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);
                log.d("cancelAndCallbackforChecksum() pairList:" + pairList);
                if (pairList != null) {
                    MTSClient mtsClient = new MTSClient(context);

                    for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
                        DiscoveryClient.DownloadCallbacks downloadCallbacks = pair.first;
                        downloadCallbacks.onDownloadComplete(contentId, error);

                        downloadCallbacks.onBatchComplete(batchId, error);
                    }
                    log.i("cancelAndCallbackforChecksum() call cancelBatchByID()");

                    mtsClient.cancelBatchByID(batchId, false, true, true);

                    batchDownloadCallbackHashMap.remove(batchId);

                }
            }
        }
        private boolean isNeedretryDownload(long contentId){
            return false;
        }

        /**
         * Each caller gets its own onBatchComplete. The error is null when all its files moved, or
         * a REASON_NO_SPACE error carrying the exception's stack trace when a move threw. Moving
         * stops at the first failure for that caller.
         */
        private void moveFileAndCallback(){
            List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = batchDownloadCallbackHashMap.get(batchId);

            if(pairList != null) {
                // Keyed by request id, so a content shared by several callers is recorded and
                // cleaned up once; LinkedHashMap keeps cleanup in first-seen order.
                Map<Long,String> downloadRequestNameMap = new LinkedHashMap<Long,String>();
                for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
                    List<DownloadRequest> downloadRequestList = pair.second;
                    DiscoveryClient.DownloadCallbacks downloadCallbacks = pair.first;

                    jp.norvemex.mobileid.http.a.a.ErrorInfo error = null;

                    try {
                        for (DownloadRequest downloadRequest : downloadRequestList) {
                            log.d("moveFileAndCallback() downloadRequest.getTempFilePath():" + downloadRequest.getTempFilePath());

                            String file = downloadRequest.getTempFilePath();
                            if (file != null) {
                                downloadRequestNameMap.put(downloadRequest.getId(), file);
                            }


                            // The destination is the request's local folder plus its name.
                            String toFilePath = downloadRequest.getLocalFile() + File.separator + downloadRequest.getName();
                            // The source is read from the map, so a request whose temp path is
                            // null uses a path recorded earlier under the same id, if there is
                            // one.
                            NetworkUtil.moveFile(downloadRequestNameMap.get(downloadRequest.getId()), toFilePath);
                        }
                    } catch (Exception e) {
                        log.w("moveFileAndCallback()", e);

                        ErrorCode errorObj = new ErrorCode(ErrorCode.ERROR_DOWNLOAD, ErrorCode.REASON_NO_SPACE);
                        error = new jp.norvemex.mobileid.http.a.a.ErrorInfo(errorObj);
                        error.setStackTrace(e.getStackTrace());
                    }
                    downloadCallbacks.onBatchComplete(batchId, error);
                    // Removing from the list being iterated is allowed because it is a
                    // CopyOnWriteArrayList, whose iterator walks a snapshot.
                    pairList.remove(pair);

                }
                // Cleanup runs once all callers are handled, for every recorded content, including
                // ones whose move failed.
                Iterator<Long> itContentId = downloadRequestNameMap.keySet().iterator();
                while (itContentId.hasNext()) {
                    Long contentId = itContentId.next();
                    String fromFilePath = downloadRequestNameMap.get(contentId);
                    NetworkUtil.cleanUp(context, batchId, contentId, fromFilePath);
                }
                // With the entry gone, the next call for this id queues fresh downloads instead of
                // joining.
                batchDownloadCallbackHashMap.remove(batchId);
            }

        }

        /**
         * True when the error code matches ErrorCode.REASON_TIMEOUT; that selects pause handling instead of failure.
         */
        private boolean isPauseState(jp.norvemex.mobileid.http.a.a.ErrorInfo error){
            ErrorCode achErrorCode = error.getErrorCode();
            return achErrorCode.hasReason(ErrorCode.REASON_TIMEOUT);
        }

    }
}
