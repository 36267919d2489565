/*
 * Searches packs by free text with a POST to the charge host's pack search path. call() first runs
 * RegisterDevice.assertContextId. On success, requestSearch builds a JSON body holding the context
 * id and the query and queues the request; on failure, the registration error goes straight back.
 * Every result reaches DiscoveryCallbacks.onMtsPackSearch with either the raw response body or an
 * ErrorInfo, and no pack or category id is passed.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class PackSearch {

    private final Logger log = Logger.getLogger(PackSearch.class);


    final String PackSearchUrl;
    private final String queryString;
    private final Context context;
    private final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

    public PackSearch(Context context, String query, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        this.queryString = query;
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;
        // The URL is fixed at construction from the charge host and NetworkUtil.getPathSegment.
        // requestSearch uses it unchanged, with no query parameters.
        this.PackSearchUrl = ConfigItemsHubble.getValue("chargeHostName") + NetworkUtil.getPathSegment(this.context) + "/market/v1/pack/search";
    }

    public void call() {
        final RegisterCallbacks registerCallbacks = new RegisterCallbacks();
        RegisterDevice.assertContextId(context, registerCallbacks);
    }

    /**
     * PACK一覧検索
     */
    public void requestSearch(String contextId) {
        // The body below puts contextId in without quotes while the query is quoted. For example,
        // contextId 12 and query pen give {"contextId":12,"searchString":"pen"}. The body is
        // therefore valid JSON only if contextId is itself a JSON value such as a number.
        String url = PackSearchUrl;
        Map<String, String> headers = NetworkUtil.getBaseHeaders(this.context);

        // the search string is quoted and escaped as a JSON string literal
        String strBody = "{" + "\"contextId\":" + contextId + ",\"searchString\":"
                + JSONObject.quote(queryString) + "}";
        this.log.i("call(): making request to charging URL");

        final ResponseListener requestListener = new ResponseListener();
        // 1 = POST
        JsonStringRequest request = new JsonStringRequest(1, url, requestListener, requestListener);

        // Only the base headers from NetworkUtil.getBaseHeaders are sent. The context id travels in the body.
        request.setHeaders(headers);
        // The body string built above is attached as is; JsonStringRequest is created with method
        // 1 so that a body is sent.
        request.setBody(strBody);

        RequestQueueManager connection = RequestQueueManager.getInstance(context);
        connection.add(request);
    }

    private class ResponseListener implements Response.ErrorListener, Response.Listener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            log.w("error " + error.toString(), error);
            ErrorInfo errorInfo = NetworkUtil.toErrorInfo(error);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }

            // A failure carries only the ErrorInfo. The status code, if any, is only logged above.
            discoveryCallbacks.onMtsPackSearch(null, errorInfo);
        }

        @Override
        public void onResponse(String responseBody) {
            int statusCode = RequestQueueManager.STATUS_OK;
            // The body is passed on as received, with no parsing in this class.
            discoveryCallbacks.onMtsPackSearch(responseBody, null);
        }
    }

    private class RegisterCallbacks implements RequestCallbacks {

        @Override
        public void onComplete(String contextId, int statusCode, ErrorInfo error) {
            // A null error means the context id step succeeded, and that id goes into the request
            // body.
            if (error == null) {
                requestSearch(contextId);
            } else {
                // A registration failure skips the search and forwards the registration ErrorInfo
                // unchanged.
                discoveryCallbacks.onMtsPackSearch(null, error);
            }
        }
    }

}
