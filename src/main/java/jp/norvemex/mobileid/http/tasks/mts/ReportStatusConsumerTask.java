/*
 * Posts a status report JSON string to the non-charging host under
 * /drm/v1/device/{contextID}/status, and records the outcome through ReportStatusSerializer, keyed
 * by the request identifier given at construction. If call() gets a null context ID, it first
 * obtains one through RegisterDevice.assertContextId and re-enters call() with it. A successful
 * response marks the report finished, and an HTTP error passes it to processConsumeFailedFile.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

/**
 * Sends the DRM transaction status report, given as a JSON string, to the
 * MTS.
 */
public class ReportStatusConsumerTask {

	public static String packIDZero = "0";
	private final Logger log = Logger.getLogger(ReportStatusConsumerTask.class);

	private final Context context;
	private final String reportString;
	private final long indentifer;

	public ReportStatusConsumerTask(Context context, final String reportJson,
			final long requestIdentifier) {
		this.context = context;
		this.reportString = reportJson;
		this.indentifer = requestIdentifier;
	}

	public void call(String contextID) {

		if (contextID != null) {
			Map<String, String> params = NetworkUtil.getBaseHeaders(context);

			// The context ID goes into the path as is; for example, ID abc gives
			// /drm/v1/device/abc/status.
			String url = "/drm/v1/device/" + contextID + "/status";

			String registerUrl = ConfigItemsHubble
					.getValue("nonChargeHostName")
					+ NetworkUtil.getPathSegment(context) + url;

			final String finalurl = registerUrl;
			log.d("sendStatusesToMts url=" + finalurl);

			log.i("call(): making request to non-charging URL.");
			ResponseListener listener = new ResponseListener();
			// method 1 = POST
			JsonStringRequest notify = new JsonStringRequest(1,
					finalurl, listener, listener);
			notify.setHeaders(params);
			notify.setBody(reportString);
			RequestQueueManager.getInstance(context).add(
					notify);
		} else {

			log.d("ContextID is null");

			RegisterCallbacks callbacks = new RegisterCallbacks();
			// If registration fails, the error is only logged, so the report is neither sent nor
			// passed to ReportStatusSerializer.
			RegisterDevice.assertContextId(context, callbacks);

		}

	}

	private class ResponseListener implements com.android.volley.Response.ErrorListener,
			com.android.volley.Response.Listener<String> {

		@Override
		public void onErrorResponse(VolleyError error) {

			ReportStatusSerializer.processConsumeFailedFile(indentifer);
			error.printStackTrace();
			log.d("onErrorResponse() requestIdentifier = " + indentifer);

		}

		@Override
		public void onResponse(String root) {
			ReportStatusSerializer.finishedSuccessfully(indentifer);
		}

	}

	private class RegisterCallbacks implements RequestCallbacks {
		@Override
		public void onComplete(final String contextId, final int statusCode,
				final ErrorInfo error) {
			if (error == null) {

				// A null ID without an error also ends here without sending, which keeps call()
				// from re-entering registration with a null ID again.
				if (contextId != null) {
					call(contextId);
				}

			} else {
				log.d("Error registering device");
			}
		}
	}
}
