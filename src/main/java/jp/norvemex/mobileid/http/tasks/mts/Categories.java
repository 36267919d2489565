package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.b;
import jp.norvemex.mobileid.http.tasks.b.g;
import jp.norvemex.mobileid.http.tasks.c.c;
import jp.norvemex.mobileid.http.tasks.d.m;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the discovery category list for the current context id. The result goes to onCategories
 * as either a JSON string or an error, never both.
 */
public class Categories {
    private final Logger log = Logger.getLogger(ConnectVerify.class);

    Context context;
    final String categoryURL;

    DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

    public Categories(Context context, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;
        String chargeHostName = ConfigItemsHubble.getValue(ConfigItemsHubble.CHARGE_HOST_NAME);
        // Built once from the charge host setting; the context id is appended per request.
        categoryURL = chargeHostName + c.b(context) + "/market/v1/category/discovery/";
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
        m getRequestString = new m(0, categoryMethod, listener, listener);
        // set Auth header
        getRequestString.a(c.a(context));
        // add into Queue
        g.a(context).a(getRequestString);
    }


    // A listener (which expects the results for the earlier async request)
    private class ResponseListener implements Response.ErrorListener, Response.Listener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            log.w("error " + error.toString(), error);
            b mbError = c.a(error);
            // error.a is null when no response arrived, so the status code is logged only when
            // present.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null){
                log.d("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }
            discoveryCallbacks.onCategories(null, mbError );
        }

        @Override
        public void onResponse(String backString) {


            // if the response holds no categories, fall back to the bundled minimum list
            if (c.c(context) != null) {
                // The bundled fallback is tried only when c.c(context) is not null; otherwise the
                // server body is passed on unchanged.
                String fileName = "minimum_category_" + Locale.US.toString() + ".json";
                // Locale.US gives "minimum_category_en_US.json", and Locale.JAPAN gives
                // "minimum_category_ja_JP.json".
                if (jp.norvemex.mobileid.http.tasks.c.a.a().equals(Locale.JAPAN)) { fileName = "minimum_category_" + jp.norvemex.mobileid.http.tasks.c.a.a().toString() +".json";}
                try {
                    JSONArray categoriesArray = null;
                    // An empty body, an empty array or a missing "categoriesList" all switch to
                    // the bundled file. A missing key makes getJSONArray throw JSONException.
                    if (backString.length() != 0) {
                        JSONObject objCategory = new JSONObject(backString);
                        categoriesArray = objCategory.getJSONArray("categoriesList");
                    }
                    if (categoriesArray == null || categoriesArray.length() == 0){
				backString =c.a(context, fileName);
                    	}
                } catch (JSONException e) {
                    backString = c.a(context, fileName);
                }
            }
            int returnValue = g.a_3;
            discoveryCallbacks.onCategories(backString, null );
        }
    }

    // A Listener to get/verify context id
    private class RegisterCallbacks implements RequestCallbacks {
        @Override
        public void onComplete(final String contextId, int code, b error) {
            if (error == null) {// continue search
                requestCategories(contextId);
            } else {// return error
                // A context id failure goes straight to the caller and no category request is
                // made.
                discoveryCallbacks.onCategories(null, error );
            }
        }
    }
}
