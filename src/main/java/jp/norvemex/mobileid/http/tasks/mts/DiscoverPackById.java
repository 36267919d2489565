/*
 * Fetches the discovery record for one pack id from the charge host. call() first has
 * RegisterDevice.assertContextId obtain a context id. RegisterCallbacks then either starts the GET
 * with that id in the URL path or forwards the registration error unchanged. Both listener paths
 * and the registration-error path end in DiscoveryCallbacks.onPackByID with mPackId and either the
 * raw response body or an ErrorInfo.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class DiscoverPackById {

    private final Logger log = Logger.getLogger(DiscoverPackById.class);

    final long mPackId;
    final String discoveryUrl;
    Context context;
    DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

    public DiscoverPackById(Context context, long packId, DiscoveryClient.DiscoveryCallbacks callBacks) {
        this.mPackId = packId;
        this.context = context;
        this.discoveryCallbacks = callBacks;
        // NetworkUtil.getPathSegment(context) sits between the host and the fixed path, so the URL is fixed at
        // construction.
        this.discoveryUrl = ConfigItemsHubble.getValue("chargeHostName") + NetworkUtil.getPathSegment(context)
                + "/market/v1/pack/discovery/";
    }

    public void call() {
        final RegisterCallbacks registerCallbacks = new RegisterCallbacks();
        RegisterDevice.assertContextId(context, registerCallbacks);
    }

    /**
     * Example: contextId "abc" and pack id 42 give discoveryUrl + "abc/pack/42". discoveryUrl
     * already ends in "/discovery/", so no separator is added before the context id.
     */
    private void requestPackById(String contextId) {
        this.log.i("call(): making request to charging URL.");

        String url = this.discoveryUrl + contextId + "/pack/" + this.mPackId;

        final ResponseListener requestListener = new ResponseListener();
        // 0 = GET
        JsonStringRequest request = new JsonStringRequest(0, url, requestListener, requestListener);

        // Only the base headers are attached; the context id travels in the URL path, not as a
        // header.
        request.setHeaders(NetworkUtil.getBaseHeaders(context));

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

            // The error is forwarded whether or not a status code was present; the status code is
            // only logged.
            discoveryCallbacks.onPackByID(null, mPackId, errorInfo);
        }

        @Override
        public void onResponse(String responseBody) {
            int statusCode = RequestQueueManager.STATUS_OK;
            // The body string is passed on as received, with no parsing in this class.
            discoveryCallbacks.onPackByID(responseBody, mPackId, null);
        }
    }

    private class RegisterCallbacks implements RequestCallbacks {
        @Override
        public void onComplete(String contextId, int mRequestId, ErrorInfo error) {
            // A null error means the context id step succeeded and contextId can be used. A
            // non-null error stops the flow before any pack request is made.
            if (error == null) {
                requestPackById(contextId);
            } else {
                discoveryCallbacks.onPackByID(null, mPackId, error);
            }
        }
    }
}
