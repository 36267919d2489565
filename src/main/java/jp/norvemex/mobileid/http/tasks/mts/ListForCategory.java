/*
 * Fetches the bundle list for a category id from the charge host, after
 * RegisterDevice.assertContextId has made sure a context id exists. RegisterCallbacks starts
 * requestListForCategory on success or forwards the error. Every result goes to
 * DiscoveryCallbacks.onBundlesForCategory with the category id and a flag. The flag is 1 for
 * success and -1 for failure, and it comes with either the body or an ErrorInfo.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class ListForCategory {

    private final Logger log = Logger.getLogger(ListForCategory.class);


    private final long mCatId;
    private final Context context;
    private final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

    public ListForCategory(Context context, long catId, DiscoveryClient.DiscoveryCallbacks callbacks) {
        this.mCatId = catId;
        this.discoveryCallbacks = callbacks;
        this.context = context;
    }

    /**
     * call() is the path that runs the context-id step first. requestListForCategory is public, so
     * calling it directly skips that step and relies on whatever ContextIdStore already holds.
     */
    public void call() {
        final RegisterCallbacks registerCallbacks = new RegisterCallbacks();
        RegisterDevice.assertContextId(context, registerCallbacks);
    }

    /**
     * pack一覧情報を取得する
     */
    public void requestListForCategory(String contextId) {
        String hostName = ConfigItemsHubble.getValue("chargeHostName");
        // Category 999999 makes no network call: the string from NetworkUtil.getDefaultPayload(context) is delivered as a
        // success, with 1.
        if (mCatId == 999999L) {
            log.d("do fixed response loadDefaultPayload");
            String strFixedResponse = NetworkUtil.getDefaultPayload(this.context);
            discoveryCallbacks.onBundlesForCategory(strFixedResponse, mCatId, 1, null);
        } else {
            // Example: catId 7 gives host + NetworkUtil.getPathSegment(context) + "/market/v1/bundle/byCatDiscovery/7".
            String url = hostName + NetworkUtil.getPathSegment(this.context) + "/market/v1/bundle/byCatDiscovery/" + mCatId;
            Map<String, String> headerMap = NetworkUtil.getBaseHeaders(this.context);
            // The header value is read by ContextIdStore.get(context); the contextId argument is not used here.
            headerMap.put("x-context-id", ContextIdStore.get(context));
            // x-options-mask is sent as "0", the same value GrantPayload sends.
            headerMap.put("x-options-mask", "0");

            this.log.i("call(): making request to charging URL");

            ResponseListener responseListener = new ResponseListener();
            // 0 = GET
            JsonStringRequest request = new JsonStringRequest(0, url, responseListener, responseListener);
            request.setHeaders(headerMap);

            // The request goes onto the queue returned by
            // RequestQueueManager.getInstance(context), the same accessor every task in this
            // package uses. Unlike ConnectVerify, this task does not clear the cache first.
            RequestQueueManager connection = RequestQueueManager.getInstance(context);
            connection.add(request);
        }
    }

    /**
     * レスポンス解析用（内部クラス）
     */
    private class ResponseListener implements Response.ErrorListener, Response.Listener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            log.w("error " + error.toString(), error);
            jp.norvemex.mobileid.http.a.a.ErrorInfo errorInfo = NetworkUtil.toErrorInfo(error);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }

            // -1 in the third argument marks failure. Both success paths, the network reply and
            // the fixed response, pass 1.
            discoveryCallbacks.onBundlesForCategory(null, mCatId, -1, errorInfo);
        }

        @Override
        public void onResponse(String responseBody) {
            int statusCode = RequestQueueManager.STATUS_OK;
            // The body is handed over as received, with the same category id the request used.
            discoveryCallbacks.onBundlesForCategory(responseBody, mCatId, 1, null);
        }
    }

    private class RegisterCallbacks implements RequestCallbacks {

        @Override
        public void onComplete(String contextId, int statusCode, jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
            // A null error lets the listing proceed. The contextId passed on here is not what the
            // URL or headers use; those come from ContextIdStore.
            if (error == null) {
                requestListForCategory(contextId);
            } else {
                // A registration failure is reported the same way as a network failure: -1, with
                // the registration ErrorInfo.
                discoveryCallbacks.onBundlesForCategory(null, mCatId, -1, error);
            }
        }
    }
}
