/*
 * Requests a DRM grant payload for a pack of a given PackType. call() first has
 * RegisterDevice.assertContextId make sure a context id exists. On success, requestPayload picks
 * the host and headers by pack type and queues a GET; on failure, the registration error goes
 * straight to the callbacks. Each path ends in DiscoveryCallbacks.onPayload with mPackId and
 * either the body or an ErrorInfo. MTSClient creates three kinds of instance: DEFAULT with id 0,
 * CORE with id -1, and STANDARD with the caller's pack id.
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

public class GrantPayload {

    private final Logger log = Logger.getLogger(GrantPayload.class);

    protected long mPackId = 0;
    protected PackType mPackType = null;

    private final Context context;
    private final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;


    public GrantPayload(Context context, PackType packType, long packId, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        this.mPackType = packType;
        this.mPackId = packId;
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;
    }

    public void call() {
        final RegisterCallbacks registerCallbacks = new RegisterCallbacks();
        RegisterDevice.assertContextId(context, registerCallbacks);
    }

    private void requestPayload(String contextId) {
        // The non-charge host is the default and is replaced below only for STANDARD packs.
        String hostName = ConfigItemsHubble.getValue("nonChargeHostName");
        Map<String, String> headers = NetworkUtil.getBaseHeaders(this.context);

        // Only STANDARD packs go to the charge host and carry x-pack-id. CORE and DEFAULT send no
        // pack id, so their ids 0 and -1 only come back in onPayload. Example: STANDARD with id 42
        // sends x-pack-id "42".
        if (mPackType == PackType.STANDARD) {
            headers.put("x-pack-id", String.valueOf(mPackId));

            hostName = ConfigItemsHubble.getValue("chargeHostName");

            this.log.i("call(): making request to charging URL for standard pack");
        } else {
            this.log.i("call(): making request to non-charging URL for non-standard pack");
        }

        headers.put("x-options-mask", "0");
        // The header value comes from PackType.toString, so DEFAULT is sent as "DEFAULT_DRM"
        // rather than its constant name. mPackType must be non-null here because toString() is
        // called on it.
        headers.put("x-type", mPackType.toString());

        // The last path segment comes from ContextIdStore.get(context). The contextId argument is not read in
        // this method.
        String url = hostName + NetworkUtil.getPathSegment(this.context) + "/drm/v1/grant/payload/" + ContextIdStore.get(this.context);

        // The URL message is only built when log.isVerboseLoggable() is true.
        if (this.log.isVerboseLoggable()) {
            this.log.v("call(): Call for pack type = " + mPackType.toString() + " to URL = " + url);
        }

        final ResponseListener requestListener = new ResponseListener();
        // 0 = GET
        JsonStringRequest request = new JsonStringRequest(0, url, requestListener, requestListener);
        request.setHeaders(headers);

        RequestQueueManager connection = RequestQueueManager.getInstance(this.context);
        connection.add(request);
    }

    /**
     * PACKタイプ
     **/
    public enum PackType {
        CORE(0),
        DEFAULT(1),
        STANDARD(2);

        /**
         * The int code matches each constant's position and is what toString switches on. A new
         * constant therefore needs a matching case below, or it is sent as "UNSET".
         */
        private int type;

        PackType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * リクエストヘッダー用に文字列変換
         **/
        @Override
        public String toString() {
            // "UNSET" is returned for any code without a case; codes 0, 1 and 2 each have one.
            String requestString = "UNSET";

            switch (this.type) {
                case 0:
                    requestString = "CORE";
                    break;
                case 1:
                    requestString = "DEFAULT_DRM";
                    break;
                case 2:
                    requestString = "STANDARD";
                    break;
            }

            return requestString;
        }
    }

    private class ResponseListener implements Response.ErrorListener, Response.Listener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            log.w("error " + error.toString(), error);
            jp.norvemex.mobileid.http.a.a.ErrorInfo errorInfo = NetworkUtil.toErrorInfo(error);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }

            // The failure is reported with the same mPackId the request used, so the callback can
            // match replies to packs.
            discoveryCallbacks.onPayload(null, mPackId, errorInfo);
        }

        @Override
        public void onResponse(String responseBody) {
            int statusCode = RequestQueueManager.STATUS_OK;
            discoveryCallbacks.onPayload(responseBody, mPackId, null);
        }
    }

    private class RegisterCallbacks implements RequestCallbacks {
        @Override
        public void onComplete(String contextId, int mRequestId, jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
            if (error == null) {
                requestPayload(contextId);
            } else {
                // A registration failure skips the payload request entirely and passes the
                // registration ErrorInfo on unchanged.
                discoveryCallbacks.onPayload(null, mPackId, error);
            }
        }
    }
}
