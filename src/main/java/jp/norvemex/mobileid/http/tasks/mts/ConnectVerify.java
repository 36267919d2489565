/*
 * Checks that the server can be reached by sending a GET to a keep-alive page and reports the
 * outcome through one RequestCallbacks.onComplete call. The URL joins two ConfigItemsHubble
 * values, and call() queues the request on the shared RequestQueueManager. The inner
 * ResponseListener handles both results. A reply whose body holds the configured keep-alive text
 * counts as success, and any other reply becomes an enterprise-connection error. The static
 * checkConnectedbyServer first tests NetworkUtil.isOnline. When online, it goes through
 * MTSClient.requestConnectVerify, which builds a ConnectVerify and calls call(); otherwise it
 * reports an error itself.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

public class ConnectVerify {
    private final Logger log = Logger.getLogger(ConnectVerify.class);

    RequestCallbacks cnnectVerifyCallbacks;
    Context context;
    final String aliveURL;

    public ConnectVerify(Context context, RequestCallbacks cnnectVerifyCallbacks
    ) {
        this.context = context;
        this.cnnectVerifyCallbacks = cnnectVerifyCallbacks;
        // The non-charge host name and the keep-alive page are read once, when the object is
        // built, so later config changes do not reach an existing instance.
        this.aliveURL = ConfigItemsHubble.getValue("nonChargeHostName") + ConfigItemsHubble.getValue("keepalivePage");
    }

    public void call() {
        this.log.i("call(): making request to non-charging URL for non-standard pack");

        final ResponseListener requestListener = new ResponseListener();
        // 0 = GET
        JsonStringRequest request = new JsonStringRequest(0, this.aliveURL, requestListener, requestListener);

        RequestQueueManager connection = RequestQueueManager.getInstance(this.context);
        connection.clearCache();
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
                // An error that carries an HTTP response forwards that response's status code
                // along with the ErrorInfo from NetworkUtil.toErrorInfo. The body argument is null
                // on every error path.
                cnnectVerifyCallbacks.onComplete(null, networkResponse.statusCode, errorInfo);
            } else {
                // When no network response is attached there is no status code, so RequestQueueManager.STATUS_OK is
                // reported in its place.
                cnnectVerifyCallbacks.onComplete(null, RequestQueueManager.STATUS_OK, errorInfo);
            }
        }

        @Override
        public void onResponse(String responseBody) {
            String keepAliveRes = ConfigItemsHubble.getValue("keepAliveResponse");
            // The body is lowercased before the check but the configured value is not, so the
            // value only matches if it is itself lowercase. For example, a body "ALIVE" contains
            // "alive" but never "ALIVE".
            if (responseBody.toLowerCase().contains(keepAliveRes) == true) {
                cnnectVerifyCallbacks.onComplete(responseBody, RequestQueueManager.STATUS_OK, null);
            } else {
                // A successful HTTP reply without the keep-alive text is still reported as a
                // failure: the ErrorInfo holds ERROR_REQUEST / REASON_ENTERPRISE_CONNECTION, and
                // the status passed is STATUS_OK.
                ErrorInfo commandError = new ErrorInfo(new ErrorCode(ErrorCode.ERROR_REQUEST
                        , ErrorCode.REASON_ENTERPRISE_CONNECTION));
                cnnectVerifyCallbacks.onComplete(null, RequestQueueManager.STATUS_OK, commandError);
            }

        }
    }

    /**
     * Static entry point that needs no ConnectVerify instance. When online, it creates an
     * MTSClient from applicationContext, and the check then runs through requestConnectVerify.
     */
    public static void checkConnectedbyServer(Context applicationContext, RequestCallbacks callbacks) {
        // When offline, no request is made and the ERROR_DOWNLOAD / REASON_NO_CONNECTION error is delivered at once.
        boolean isNetworkConnected = NetworkUtil.isOnline(applicationContext);

        if (isNetworkConnected) {
            MTSClient mtsClient = new MTSClient(applicationContext);
            mtsClient.requestConnectVerify(callbacks);
        } else {
            ErrorInfo commandError = new ErrorInfo(new ErrorCode(ErrorCode.ERROR_DOWNLOAD
                    , ErrorCode.REASON_NO_CONNECTION));
            callbacks.onComplete(null, RequestQueueManager.STATUS_OK, commandError);
        }
    }

    private static boolean isNetworkConnection = true;
}
