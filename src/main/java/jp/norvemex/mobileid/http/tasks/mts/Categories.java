/*
 * Fetches the category list for discovery from a URL built once from the configured charge host
 * and a context-specific path segment. call first asks RegisterDevice.assertContextId for a
 * context id; RegisterCallbacks then sends a GET with base headers through RequestQueueManager.
 * Each of the three callbacks here ends in one discoveryCallbacks.onCategories call, carrying
 * either a JSON string or an ErrorInfo.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories {
    private final Logger log = Logger.getLogger(ConnectVerify.class);

    Context context;
    final String categoryURL;

    DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

    public Categories(Context context, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;
        String chargeHostName = ConfigItemsHubble.getValue(ConfigItemsHubble.CHARGE_HOST_NAME);
        // The URL ends with a slash so the context id can be appended as the last path segment.
        categoryURL = chargeHostName + NetworkUtil.getPathSegment(context) + "/market/v1/category/discovery/";
    }

    public void call(){
        // make sure a context id is available, then request the categories
        RequestCallbacks rqCallbacks = new RegisterCallbacks();
        RegisterDevice.assertContextId(context, rqCallbacks);
    }

    /** contextId is needed to establish this request*/
    private void requestCategories(String contextId) {
        log.i("call(): making request to charging URL.");

        // get URL
        String categoryMethod = categoryURL + contextId;
        // create response listener
        ResponseListener listener = new ResponseListener();
        // create request
        JsonStringRequest getRequestString = new JsonStringRequest(0, categoryMethod, listener, listener);
        // set Auth header
        getRequestString.setHeaders(NetworkUtil.getBaseHeaders(context));
        // add into Queue
        RequestQueueManager.getInstance(context).add(getRequestString);
    }


    // A listener (which expects the results for the earlier async request)
    private class ResponseListener implements Response.ErrorListener, Response.Listener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            log.w("error " + error.toString(), error);
            ErrorInfo mbError = NetworkUtil.toErrorInfo(error);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null){
                log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }
            // On an HTTP or network error the categories argument is null and only the converted
            // error is passed.
            discoveryCallbacks.onCategories(null, mbError );
        }

        @Override
        public void onResponse(String backString) {


            // if the response holds no categories, fall back to the bundled minimum list
            if (NetworkUtil.getDefaultPayload(context) != null) {
                // The bundled fallback is tried only when NetworkUtil.getDefaultPayload(context) is not null; otherwise the
                // server body is passed on unchanged.
                String fileName = "minimum_category_" + Locale.US.toString() + ".json";
                // The default asset is minimum_category_en_US.json; when the request locale equals
                // Locale.JAPAN it becomes minimum_category_ja_JP.json.
                if (jp.norvemex.mobileid.http.tasks.c.RequestLocale.get().equals(Locale.JAPAN)) { fileName = "minimum_category_" + jp.norvemex.mobileid.http.tasks.c.RequestLocale.get().toString() +".json";}
                try {
                    JSONArray categoriesArray = null;
                    // An empty body skips parsing and leaves the array null, so the asset is used.
                    // A body that is not JSON, or lacks a categoriesList array, throws
                    // JSONException and also falls back to the asset.
                    if (backString.length() != 0) {
                        JSONObject objCategory = new JSONObject(backString);
                        categoriesArray = objCategory.getJSONArray("categoriesList");
                    }
                    if (categoriesArray == null || categoriesArray.length() == 0){
				backString =NetworkUtil.readAsset(context, fileName);
                    	}
                } catch (JSONException e) {
                    backString = NetworkUtil.readAsset(context, fileName);
                }
            }
            int returnValue = RequestQueueManager.STATUS_OK;
            // The error argument is null here even when the body was replaced by the bundled
            // asset.
            discoveryCallbacks.onCategories(backString, null );
        }
    }

    // A Listener to get/verify context id
    private class RegisterCallbacks implements RequestCallbacks {
        @Override
        public void onComplete(final String contextId, int code, ErrorInfo error) {
            if (error == null) {// continue search
                // The context id returned by registration becomes the last segment of the category
                // URL.
                requestCategories(contextId);
            } else {// return error
                discoveryCallbacks.onCategories(null, error );
            }
        }
    }
}
