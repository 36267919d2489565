/*
 * Requests either the category list or the packs of one category from the MTS discovery service,
 * and reports the parsed result to an ILoadPacks. The constructor registers a private listener
 * with the shared MtsDiscoveryCallbackManager before connect() sends the request. That manager is
 * passed as the request's callback, so results come back through it to the listener. The listener
 * converts the JSON with Gson and MtsDiscoverParser and calls onPostExecuteLoadPacks with either
 * the results and status 2 or a negative status, then unregisters itself. Whether the folder ID
 * equals the carrier folder ID decides which request is made and which results are accepted.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;

/**
 * Helper class to request categories or category packs from the MTS discovery service
 */
public class MtsDiscoveryHelper {
    /**
     * Either the carrier folder ID or a numeric category ID in string form.
     */
    private final String folderID;
    private final Context context;

    private final MtsDiscoveryCallbackManager mtsPackContentCallbackManager;
    private static Logger log = Logger.getLogger(MtsDiscoveryHelper.class);
    private final MTSClient client;

    /**
     * Create a new MtsDiscoveryHelper and register a listener that reports results
     * to the given ILoadPacks
     *
     * @param context     application's context
     * @param iLoadPacks  a model-view connector
     * @param carrierFolderId folder to load; the carrier folder loads the category list,
     *                        any other value is a category ID
     */
    public MtsDiscoveryHelper(Context context, ILoadPacks iLoadPacks, String carrierFolderId) {
        log.d("MtsDiscoveryHelper() construct");

        this.folderID = carrierFolderId;
        this.context = context;

        mtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
        // Registering here, before connect(), puts the listener in the manager's map before any
        // response to the request can be dispatched.
        DiscoveryCallbacksListener discoveryCallbacksListener = new DiscoveryCallbacksListener(iLoadPacks, carrierFolderId);
        mtsPackContentCallbackManager.registerListener(discoveryCallbacksListener);
        client = new MTSClient(context);
    }

    /**
     * Call after construction. The request type is chosen by comparing folderID with the carrier
     * folder ID, ignoring case.
     */
    public void connect() {
        log.d("connect()");

        // Connect to discovery service
        final DataServerInterface dServer = DataServerFactory.getInstance(context);
        try {
            // folderID is dereferenced here, so a null folderID throws, and the catch below
            // handles it.
            if (folderID.equalsIgnoreCase(dServer.getCarrierFolderId())) {
                // carrier folder: request the category list
                log.d("onConnected() requestCategories");
                client.requestCategories(mtsPackContentCallbackManager);
            } else {
                // category folder: request the packs of this category
                log.d("onConnected() requestBundlesForCategory");
                // Long.valueOf throws NumberFormatException for a non-numeric folder ID. The catch
                // below only logs it, so iLoadPacks receives no result in that case.
                client.requestBundlesForCategory(Long.valueOf(folderID), 30, 0, mtsPackContentCallbackManager);
            }
        } catch (Exception e) {
            log.w("onConnected()", e);
        }
    }

    /**
     * Joins the file's lines with no separator, so line breaks are dropped. Any failure prints the
     * stack trace and yields an empty string.
     */
    private String readStringFromAssetsFile(String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            InputStreamReader isr = new InputStreamReader(is);

            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Removal is asynchronous, so this listener may still be in the manager's map briefly after
     * this returns.
     */
    private void unRegisterCallback(DiscoveryCallbacksListener discoveryCallbacksListener) {
        mtsPackContentCallbackManager.removeListerner(discoveryCallbacksListener);
    }

    /**
     * Receives discovery results and forwards them to the ILoadPacks listener
     */
    class DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {

        /**
         * Receives the result report for this helper's request.
         */
        private final ILoadPacks iLoadPacks;
        private final String folderId;

        public DiscoveryCallbacksListener(ILoadPacks iLoadPacks, String folderId) {
            this.iLoadPacks = iLoadPacks;
            this.folderId = folderId;
        }

        /**
         * Callback on payload retrieved
         * Only logged
         */
        @Override
        public void onPayload(String payload, long batchID, ErrorInfo error) {
            log.d("onPayload() payload:" + payload);
        }

        /**
         * Callback on all category results end.
         *
         * @param categories Category List presented in JSON string
         */
        @Override
        public void onCategories(String categories, ErrorInfo error) {
            log.d("onCategories() categories:" + categories);
            // The manager sends the category list to every listener. A listener whose folder is
            // not the carrier folder therefore ignores it and stays registered. The carrier folder
            // ID is looked up again here rather than cached.
            if (folderId == null || !folderId.equalsIgnoreCase(DataServerFactory.getInstance(context).getCarrierFolderId())) {
                // This helper requested packs of a category, not the category list.
                return;
            }
            // Result codes passed to iLoadPacks: -6 when the error matches ErrorCode.REASON_NO_CONNECTION, -16 when it
            // matches ErrorCode.REASON_UNHANDLED_HTTP_CODE and getHttpStatus() is 422, -5 for any other error. Success reports 2.
            if (error != null) {
                log.d("onCategories() getError:" + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                if (error.getErrorCode().hasReason(ErrorCode.REASON_NO_CONNECTION)) {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId, -6);
                } else if (error.getErrorCode().hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE) && error.getErrorCode().getHttpStatus() == 422) {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId, -16);
                } else {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId, -5);
                }
                // Each branch reports once and then unregisters, so later category callbacks stop
                // reaching this listener once removal completes.
                unRegisterCallback(this);
            } else {
                try {
					/* 解析得到Categories结果 */
                    Gson gson = new Gson();
                    // Any Throwable from Gson or the parser, such as malformed JSON, leads to the
                    // -17 report in the catch block.
                    MtsCategoryGson mtsPackCategoryJson = gson.fromJson(categories, MtsCategoryGson.class);
                    PackResults packRet = MtsDiscoverParser.parseCategoery(mtsPackCategoryJson);
                    iLoadPacks.onPostExecuteLoadPacks(packRet, folderId, 2);
                    unRegisterCallback(this);
                } catch (Throwable throwable) {
                    log.d("onCategories() getError: parser error");

                    ErrorCode mtsError = new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_ENTERPRISE_CONNECTION);
                    ErrorInfo packError = new ErrorInfo(mtsError);
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId,
                            -17);
                    unRegisterCallback(this);
                }
            }
        }

        /**
         * Callback on below-category results end.
         *
         * @param bundles JSON string of packs in this category
         */
        @Override
        public void onBundlesForCategory(String bundles, long categoryID,
                                         int page, ErrorInfo error) {
            log.d("onBundlesForCategory() catId:" + categoryID + " bundles:"
                    + bundles);

            // No folder check is made here, so each registered listener of this kind reports any
            // category's bundles it receives, whichever request produced them.
            if (error != null) {
                log.d("onBundlesForCategory() getError:"
                        + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                if (error.getErrorCode().hasReason(ErrorCode.REASON_NO_CONNECTION)) {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId,
                            -6);
                } else if (error.getErrorCode().hasReason(ErrorCode.REASON_UNHANDLED_HTTP_CODE) && error.getErrorCode().getHttpStatus() == 422) {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId,
                            -16);
                } else {
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId,
                            -5);
                }
                unRegisterCallback(this);

            } else {
                MtsPackListGson mtsPackListGson = null;
                Gson gson = new Gson();

                try {
                    // A null or empty bundles string makes fromJson return null. In that case
                    // dump() is skipped and the null is passed to the parser unchanged.
                    mtsPackListGson = gson.fromJson(bundles, MtsPackListGson.class);

                    if (mtsPackListGson != null) {
                        mtsPackListGson.dump();
                    }

                    PackResults packRet = MtsDiscoverParser.parseCategoeryPacks(mtsPackListGson);
                    // A successful result is reported under the category ID from the callback,
                    // while the error paths use this listener's folderId.
                    iLoadPacks.onPostExecuteLoadPacks(packRet,
                            String.valueOf(categoryID), 2);
                } catch (Exception e) {
                    log.w("onBundlesForCategory()", e);
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId,
                            -17);
                }
                // Runs after both the success path and the parse-failure path.
                unRegisterCallback(this);
            }
        }

        /**
         * Callback on pack by ID results.
         * Not used.
         */
        @Override
        public void onPackByID(String payload, long packID, ErrorInfo error) {
        }

        @Override
        public long getPackID() {
            // The manager forwards onPayload and onPackByID only when the event's pack ID equals
            // this value, so only DEFAULT_PACK_ID events reach those methods here.
            return DataParameter.DEFAULT_PACK_ID;
        }

        @Override
        public void onMtsPackSearch(String mtsPackJsonResult, ErrorInfo error) {
        }

        @Override
        public void onTandCs(String tandCs, long packID, ErrorInfo error) {
        }


    }
}
