/*
 * Asks the charging host for pack version data. call() first makes sure a device context ID exists
 * through RegisterDevice.assertContextId, and only then posts listPackID as the body to the
 * pack-version URL. Both the registration result and the HTTP result end in
 * updateCallbacks.onPackVersion: on success it gets the response string and a null error, and on
 * any failure a null string and an ErrorInfo. The URL is fixed at construction from the
 * chargeHostName config value plus the context-dependent path segment.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class PackVersion {
	private final Logger log = Logger.getLogger(PackVersion.class);
	
    private final Context context;
    private final String listPackID;
    final String PackVersionUrl;
    
    private final DiscoveryClient.UpdateCallbacks updateCallbacks;

    public PackVersion(Context context, String listPackID, DiscoveryClient.UpdateCallbacks updateCallbacks) {
        this.listPackID = listPackID;
        this.updateCallbacks = updateCallbacks;
        this.context = context;
        // Built once here, so later changes to the config value or path segment do not reach this
        // instance.
        PackVersionUrl = ConfigItemsHubble.getValue("chargeHostName") + NetworkUtil.getPathSegment(context) + "/market/v1/pack/version";
    }

    public void call() {
        RegisterCallbacks registerCallbacks = new RegisterCallbacks();
        // With a stored context ID, RegisterCallbacks runs synchronously on this thread; otherwise
        // it runs only after the shared registration request finishes.
        RegisterDevice.assertContextId(context, registerCallbacks);
    }

	private void requestPackVersion(String contextId) {
		final String url = PackVersionUrl;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		Map<String, String> params = NetworkUtil.getBaseHeaders(context);
		params.put("x-device-id", telMgr.getDeviceId());
		params.put("x-options-mask", "0");
		params.put("x-account-id", telMgr.getLine1Number());
		// The header is read from ContextIdStore rather than from the contextId argument; after a
		// fresh registration, RegisterDevice writes the ID to the store before notifying its
		// callbacks.
		params.put("x-context-id", ContextIdStore.get(context));
		
		log.i("call(): making request to charging URL");
		ResponseListener listener = new ResponseListener();
		// method 1 = POST
		JsonStringRequest packVersionRequest = new JsonStringRequest(1, url, listener, listener);
		packVersionRequest.setHeaders(params);
		packVersionRequest.setBody(listPackID);
		// The request is queued asynchronously, and Volley later delivers either onResponse or
		// onErrorResponse to the same listener.
		RequestQueueManager.getInstance(context).add(packVersionRequest);
	}
	
	private class RegisterCallbacks implements RequestCallbacks {
		@Override
		public void onComplete(final String contextId, final int statusCode,
				final jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
			// A registration error skips the pack request entirely and goes straight to the caller
			// with a null result.
			if (error == null) {
				requestPackVersion(contextId);
			} else {
				updateCallbacks.onPackVersion(null, error);
			}
		}
	}
	
	private class ResponseListener implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<String> {
		@Override
		public void onErrorResponse(VolleyError error) {
			log.w("error " + error.toString(), error);
			jp.norvemex.mobileid.http.a.a.ErrorInfo errorResponse = NetworkUtil.toErrorInfo(error);
			NetworkResponse networkResponse = error.networkResponse;
			if (networkResponse != null) {
				log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
			}
			// The HTTP status code is only logged; callers see only the ErrorInfo converted from
			// the Volley error.
			updateCallbacks.onPackVersion(null, errorResponse);
		}

		@Override
		public void onResponse(String root) {
			int statusCode = RequestQueueManager.STATUS_OK;
			updateCallbacks.onPackVersion(root, null);
		}

	}
}
