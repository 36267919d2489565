/*
 * Fetches a terms-and-conditions document. call() first makes sure a device context ID exists
 * through RegisterDevice.assertContextId, and then requestTandC sends a GET to the URL given at
 * construction. The body or the error is delivered through discoveryCallbacks.onTandCs together
 * with the contentID passed to the constructor; that ID is only echoed back to the caller, never
 * sent.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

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

/**
 * Fetches the Terms and Conditions text from the MTS and hands it to the
 * discovery callbacks.
 */
public class TandCs {
	private final Logger log = Logger.getLogger(TandCs.class);

	private final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;
	private final long contentID;

	private final Context context;
	private final String mUrl;

	public TandCs(Context context, String url, long contentID,
			DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
		this.contentID = contentID;

		this.context = context;
		mUrl = url;
		this.discoveryCallbacks = discoveryCallbacks;
	}

	public void call() {
		RegisterCallbacks callbacks = new RegisterCallbacks();
		RegisterDevice.assertContextId(context, callbacks);
	}

	private class RegisterCallbacks implements RequestCallbacks {
		@Override
		public void onComplete(final String contextId, final int statusCode,
				final jp.norvemex.mobileid.http.a.a.ErrorInfo error) {
			// A registration error stops here, so no GET is sent and the caller gets a null body
			// with that error.
			if (error == null) {
				requestTandC(contextId);
			} else {
				discoveryCallbacks.onTandCs(null, contentID, error);
			}
		}
	}

	public void requestTandC(String contextId) {

		Map<String, String> params = NetworkUtil.getBaseHeaders(context);
		// The header takes the stored context ID from ContextIdStore.get(context).
		params.put("x-context-id", ContextIdStore.get(context));
		params.put("x-options-mask", "0");

		ResponseListener listener = new ResponseListener();
		// method 0 = GET
		JsonStringRequest tandCs = new JsonStringRequest(0, mUrl,
				listener, listener);
		tandCs.setHeaders(params);

		// Queued asynchronously; ResponseListener then ends the flow with a single onTandCs call,
		// carrying either the body or an error.
		RequestQueueManager.getInstance(context).add(tandCs);

	}

	private class ResponseListener implements com.android.volley.Response.ErrorListener,
			com.android.volley.Response.Listener<String> {

		@Override
		public void onErrorResponse(VolleyError error) {
			log.w("error " + error.toString(), error);
			jp.norvemex.mobileid.http.a.a.ErrorInfo errorResponse = NetworkUtil.toErrorInfo(error);
			NetworkResponse networkResponse = error.networkResponse;
			if (networkResponse != null) {
				log.d("onErrorResponse() error statusCode:"
						+ networkResponse.statusCode);
			}
			// The HTTP status is only logged; the caller sees only the ErrorInfo converted from
			// the Volley error.
			discoveryCallbacks.onTandCs(null, contentID, errorResponse);

		}

		@Override
		public void onResponse(String root) {
			discoveryCallbacks.onTandCs(root, contentID, null);
		}
	}
}
