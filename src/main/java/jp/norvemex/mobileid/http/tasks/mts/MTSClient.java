/*
 * Acts as the entry point for this package's HTTP tasks. Each request method builds one task
 * object with the application context and calls it, so results arrive only through the supplied
 * callbacks. Downloads are handed to SingleFileDownload and BatchFileDownload, together with two
 * static maps. One map is keyed by an id and holds request/listener pairs; the other is keyed by a
 * batch id and holds callback/request-list pairs. The cancel and resume methods read those same
 * maps to cancel queued requests, notify callbacks and clean up files. They therefore act only on
 * entries the download tasks have placed there.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.FileDownloadRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

public class MTSClient {

    /**
     * Set to the application context in the constructor, so the task objects and queued requests
     * never hold the caller's own Activity or Service context.
     */
    Context mContext = null;

    private final static Logger log = Logger.getLogger(MTSClient.class);

    /**
     * Static, so every MTSClient instance sees the same entries. cancelDownloadByID looks a list
     * up here by id and then cancels and notifies every pair in it.
     */
    private static final ConcurrentHashMap<Long, List<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>>> downloadCallbackHashMap = new ConcurrentHashMap<Long, List<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>>>();

    /**
     * Static map from batch id to callback/request-list pairs. In this class, entries are removed
     * only by cancelBatchByID with removeCallbacks set to true.
     */
    private static final ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap = new ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>>();

    /**
     * コンストラクタ
     **/
    public MTSClient(Context context) {
        // context must be non-null, since getApplicationContext() is called on it.
        mContext = context.getApplicationContext();
    }

    public void requestConnectVerify(RequestCallbacks callbacks) {
        ConnectVerify connectVerify = new ConnectVerify(this.mContext, callbacks);
        connectVerify.call();
    }

    public void requestImage(String imageUrl, ImageCallbacks callbacks) {
        final RequestImage requestImage = new RequestImage(mContext, imageUrl, callbacks);
        requestImage.call();
    }

    /**
     * pack categories 一覧取得
     *
     * @param callbacks コールバック
     */
    public void requestCategories(DiscoveryClient.DiscoveryCallbacks callbacks) {
        Categories categories = new Categories(mContext, callbacks);
        categories.call();
    }

    /**
     * providerからまとめて取得
     * パラメータがｓｔａｒｔ count  もう使われてないのでぼつ
     */
    public void requestBundlesForCategory(long catId, int start, int count, DiscoveryClient.DiscoveryCallbacks callbacks) {
        ListForCategory listCategory = new ListForCategory(mContext, catId, callbacks);
        listCategory.call();
    }

    /**
     * マッチするPACK一覧取得
     */
    public void searchPack(String param, DiscoveryClient.DiscoveryCallbacks callbacks) {
        final PackSearch logicPackSearch = new PackSearch(mContext, param, callbacks);
        logicPackSearch.call();
    }

    /**
     * packのバージョン情報を取得
     *
     * @param packMap   リクエスト情報一覧
     * @param callbacks コールバック
     */
    public void packVersion(String packMap, DiscoveryClient.UpdateCallbacks callbacks) {
        final PackVersion packVersion = new PackVersion(mContext, packMap, callbacks);
        packVersion.call();
    }

    public void requestPackByID(long packId, DiscoveryClient.DiscoveryCallbacks callbacks) {
        final DiscoverPackById logicDiscoverPackById = new DiscoverPackById(mContext, packId, callbacks);
        logicDiscoverPackById.call();
    }

    public void requestDefaultPayload(DiscoveryClient.DiscoveryCallbacks callbacks) {
        // DEFAULT uses pack id 0 and CORE uses -1. GrantPayload sends no pack-id header for
        // either, so these values only come back in onPayload.
        final GrantPayload logicGrantPayload = new GrantPayload(mContext, GrantPayload.PackType.DEFAULT, 0, callbacks);
        logicGrantPayload.call();
    }

    public void requestCorePayload(DiscoveryClient.DiscoveryCallbacks callbacks) {
        final GrantPayload logicGrantPayload = new GrantPayload(mContext, GrantPayload.PackType.CORE, -1, callbacks);
        logicGrantPayload.call();
    }

    /**
     * スタンダードパックの取得
     **/
    public void requestPayload(long packId, DiscoveryClient.DiscoveryCallbacks callbacks) {
        final GrantPayload logicGrantPayload = new GrantPayload(mContext, GrantPayload.PackType.STANDARD, packId, callbacks);
        logicGrantPayload.call();
    }

    /**
     * ライセンス取得
     */
    public void getTandCs(String downloadKey, long mediaId, DiscoveryClient.DiscoveryCallbacks callbacks) {
        final TandCs logicTandCs = new TandCs(mContext, downloadKey, mediaId, callbacks);
        logicTandCs.call();
    }

    /**
     * ファイルダウンロード
     *
     * @param downloadRequest DownloadRequest情報
     * @param callbacks       プログレスコールバック
     */
    public void requestDownload(DownloadRequest downloadRequest, DiscoveryClient.DownloadCallbacks callbacks) {
        // The shared per-request map is handed over so that a later cancelDownloadByID can find
        // this download.
        new SingleFileDownload(mContext, downloadRequest, downloadCallbackHashMap).call(callbacks);
    }

    /**
     * ファイルダウンロード（バッチ）
     *
     * @param batchId         バッチID
     * @param downloadRequest DownloadRequest一覧情報
     * @param callbacks       プログレスコールバック
     */
    public void requestDownload(long batchId, List<DownloadRequest> downloadRequest, DiscoveryClient.DownloadCallbacks callbacks) {
        this.requestDownload(batchId, downloadRequest, callbacks, new Bundle());
    }

    /**
     * ファイルダウンロード（バッチ）
     *
     * @param batchId         バッチID
     * @param downloadRequest DownloadRequest一覧情報
     * @param callbacks       プログレスコールバック
     * @param extraBundle     実行オプション情報（Bundle）
     */
    public void requestDownload(long batchId, List<DownloadRequest> downloadRequest, DiscoveryClient.DownloadCallbacks callbacks, Bundle extraBundle) {

        // A missing key counts as true. Only an explicit false turns off the mobile-network
        // pack-size check, and it does so for every request in the list.
        boolean isNeedCheckNetworkType = extraBundle.getBoolean(BUNDLE_KEY_IS_NEED_CHECK_NETWORK_TYPE, true);

        // Wi-Fi接続設定を行う
        if (!isNeedCheckNetworkType) {
            for (DownloadRequest downloadRequestItem : downloadRequest) {
                downloadRequestItem.setIsNeedCheckMobileNetworkPackSize(false);
            }
        }

        //ダウンロード時にヘッダを自動で付加したい場合のコード
        for(DownloadRequest currentRequest : downloadRequest){
            // Base headers are fetched first and each request's own headers are put over them, so
            // a request header with the same name wins. For example, base "x-a"="1" and request
            // "x-a"="2" give "2". getHeaders() must not return null.
            Map<String, String> currentHeaders = NetworkUtil.getBaseHeaders(mContext);
            currentHeaders.putAll(currentRequest.getHeaders());
            currentRequest.setHeaders(currentHeaders);
        }


        // The batch id and both static maps are passed so that cancelBatchByID and
        // requestResumeDownload can find this batch later.
        new BatchFileDownload(mContext, batchId, downloadCallbackHashMap, batchDownloadCallbackHashMap).call(downloadRequest, callbacks);
    }


    /**
     * レジューム（まとめ）
     *
     * @param batchId         キーとなる情報（バッチID/WEB)
     */
    public void requestResumeDownload(long batchId) {

        // An unknown batch id does nothing. A known id with an empty list calls callforResume with
        // an empty LinkedList.
        List<DownloadRequest> resumerequest = new LinkedList<DownloadRequest>();
        List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> batchObjectList = batchDownloadCallbackHashMap.get(batchId);
        if(batchObjectList != null){
            if(batchObjectList != null && batchObjectList.size() > 0) {
                // Only the first callback pair's request list is resumed; any further pairs under
                // the same batch id are left out.
                Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> sBatchObjectList = batchObjectList.get(0);
                resumerequest = sBatchObjectList.second;
            }
            new BatchFileDownload(mContext,batchId,downloadCallbackHashMap,batchDownloadCallbackHashMap).callforResume(resumerequest);
        }
    }

    /**
     * ダウンロードキャンセル（個別）
     *
     * @param batchId キーとなる情報（バッチID/WEB)
     */
    public void cancelDownloadByID(long batchId) {

        // Locking this map keeps the walk over the id's list from interleaving with other code
        // that locks the same map object. cancelBatchByID locks the other map instead.
        synchronized (downloadCallbackHashMap) {
            List<Pair<DownloadRequest, ? extends FileDownloadRequest.Listener>> foundCallbackTaskList = downloadCallbackHashMap.get(batchId);
            // One ErrorInfo instance is shared by every callback notified in the loop below.
            ErrorCode commandError = new ErrorCode(jp.norvemex.mobileid.http.a.a.ErrorCode.ERROR_REQUEST
                    , ErrorCode.REASON_CANCELED);
            ErrorInfo errorInfo = new ErrorInfo(commandError);

            if (foundCallbackTaskList != null) {
                for (Pair<DownloadRequest, ? extends FileDownloadRequest.Listener> task : foundCallbackTaskList) {
                    DownloadRequest downloadRequest = task.first;
                    FileDownloadRequest.Listener callback = task.second;
                    final String tempFilePath = downloadRequest.getTempFilePath(); //キャンセルする前に保持


                    // ダウンロードリクエストのキャンセル
                    RequestQueueManager.getInstance(mContext).cancel(downloadRequest);

                    // Each task's callback is told the download completed with the ErrorCode.ERROR_REQUEST / REASON_CANCELED
                    // error. The entries stay in the map.
                    callback.getDownloadCallbacks().onDownloadComplete(batchId, errorInfo);

                    // -1L is passed here, while cancelBatchByID passes the real batch id to NetworkUtil.cleanUp.
                    NetworkUtil.cleanUp(mContext, -1L, downloadRequest.getId(), tempFilePath);
                }
            }
        }
    }

    /**
     * ダウンロードキャンセル（まとめて）
     *
     * @param packId キーとなる情報（バッチID/WEB)
     */
    public void cancelBatchByID(long packId) {
        // The defaults notify callbacks, delete temp files and drop the map entry.
        this.cancelBatchByID(packId, true, true, true);
    }

    public void cancelBatchByID(long batchId, boolean sendUpdate, boolean deleteFiles, boolean removeCallbacks) {
        synchronized (batchDownloadCallbackHashMap) {
            // An unknown batch id does nothing: no request is cancelled, no callback fires and no
            // file is touched.
            if (batchDownloadCallbackHashMap.containsKey(batchId)) {
                List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> batchObjectList = batchDownloadCallbackHashMap.get(batchId);

                for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> batchObject : batchObjectList) {
                    DiscoveryClient.DownloadCallbacks sBatchCallbackHuman = batchObject.first;
                    List<DownloadRequest> requestList = batchObject.second;
                    // Every request in every pair is cancelled on the shared queue. When
                    // deleteFiles is true, its temp file is then cleaned up under this batch id.
                    for (DownloadRequest request : requestList) {
                        RequestQueueManager.getInstance(mContext).cancel(request);

                        if (deleteFiles) {
                            NetworkUtil.cleanUp(mContext, batchId, request.getId(), request.getTempFilePath());
                        }
                    }

                    // onBatchComplete fires once per callback pair, with the same ERROR_REQUEST / REASON_CANCELED error
                    // used for single cancels.
                    if (sendUpdate) {
                        ErrorCode commandError = new ErrorCode(jp.norvemex.mobileid.http.a.a.ErrorCode.ERROR_REQUEST
                            , ErrorCode.REASON_CANCELED);
                        sBatchCallbackHuman.onBatchComplete(batchId, new ErrorInfo(commandError));
                    }
                }

                // With removeCallbacks false, the entry stays, so requestResumeDownload can still
                // find the batch's requests after this cancel.
                if (removeCallbacks) {
                    batchDownloadCallbackHashMap.remove(batchId);
                }
            }
        }
    }

    /**
     * AGIで保持しているコンテキストID取得ロジック呼び出し
     *
     * @return コンテキストID
     */
    public String getContextId() {
        // Reads the stored value directly, without the RegisterDevice.assertContextId step that
        // the request tasks run first.
        return jp.norvemex.mobileid.http.tasks.c.ContextIdStore.get(mContext);
    }

    /**
     * AGIで保持しているコンテキストID削除
     */
    public void resetContextId() {
        // Clears the value that ListForCategory and GrantPayload read through ContextIdStore.get
        // for their header and URL.
        jp.norvemex.mobileid.http.tasks.c.ContextIdStore.clear(mContext);
    }


    //============================================================================
    //	プロパティ宣言
    //============================================================================
    public static final String BUNDLE_KEY_IS_NEED_CHECK_NETWORK_TYPE = "bundleKeyIsNeedCheckNetworkType";
}
