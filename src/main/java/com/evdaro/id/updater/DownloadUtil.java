/*
 * Holds the networking helpers behind the update check: checkForUpdate fetches a JSON description
 * over HTTP, parseJsonResponse turns it into a Response with its entries, and
 * handleIntervalChanges copies the server's ttl, retry interval and retry count into default
 * SharedPreferences. getHttpClient supplies either a fresh client or a lazily built shared one,
 * both with 30,000 ms connect and read timeouts, and checkForUpdate shuts down only the fresh
 * ones. waitForNetwork polls ConnectivityManager until a suitable connection appears or the
 * timeout passes. parseInternetDate tries a fixed list of RFC 822 date patterns.
 */
package com.evdaro.id.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtil {
    private static Logger log = Logger.getLogger(DownloadUtil.class);

    public static String TAG = "SprintUpdater";

    /**
     * Order matters, because parseInternetDate keeps the first pattern that parses: forms with a
     * weekday come before those without, 24-hour before 12-hour with AM/PM, seconds before no
     * seconds, and named zones (z) before numeric offsets (Z).
     */
    public static final SimpleDateFormat RFC_822_DATE_FORMATS[] = new SimpleDateFormat[]{
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z"),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z"),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm z"),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm Z"),
            new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z"),
            new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a Z"),
            new SimpleDateFormat("EEE, d MMM yyyy hh:mm a z"),
            new SimpleDateFormat("EEE, d MMM yyyy hh:mm a Z"),
            new SimpleDateFormat("d MMM yyyy HH:mm z"),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss z")
    };

    /**
     * Created on the first shared request under the DownloadUtil class lock and never shut down by
     * checkForUpdate.
     */
    private static DefaultHttpClient sHttpClient;

    /**
     * Default connection timeout
     */
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * Default socket read timeout
     */
    public static final int SOCKET_READ_TIMEOUT = 30000;

    public static final int NETWORK_WAIT_TIMEOUT = 25000;

    public static final int NETWORK_POLL_INTERVAL = 1000;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic, which it fits, before
     * widening to long.
     */
    public static final long INTERVAL_24_HOURS = 24 * 60 * 60 * 1000;

    public static final long DEFAULT_RETRY_INTERVAL = INTERVAL_24_HOURS;

    public static final int DEFAULT_MAX_RETRY_COUNT = 3;

    /**
     * Preference keys; handleIntervalChanges stores the two intervals as milliseconds and the
     * retry count as a plain int.
     */
    public static final String KEY_UPDATE_INTERVAL = "update_interval";

    public static final String KEY_LAST_UPDATE = "last_update";

    public static final String KEY_RETRY_INTERVAL = "retry_interval";

    public static final String KEY_MAX_RETRY_COUNT = "max_retry_count";

    /**
     * Downloads and parses the update description. Returns null on a non-200 status,
     * or a response carrying the error if the request or parsing failed.
     */
    public static Response checkForUpdate(Context context, String altUrl) {
        Response resp;
        String url = altUrl;
        DefaultHttpClient client = null;

        try {
            // A null URL selects the shared client; a given URL gets a private client, which the
            // finally block shuts down.
            boolean shared = (altUrl == null);

            client = getHttpClient(context, shared);
            log.v("Opening URL: " + url);
            HttpGet get = new HttpGet(url);
            HttpResponse httpResponse = client.execute(get);

            // Any status other than 200 yields null rather than a Response with an error, so
            // callers must treat null as a failure too.
            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
                log.e("server says: " + httpResponse.getStatusLine());
                return null;
            }

            log.d("server says: " + httpResponse.getStatusLine());
            InputStream is = httpResponse.getEntity().getContent();
            // Reads the body in 4096-char chunks; appending only c chars keeps a short last read
            // from adding stale buffer contents.
            char[] buf = new char[4096];
            StringBuilder sb = new StringBuilder();
            int c = 0;
            try {
                InputStreamReader reader = new InputStreamReader(is);
                while (-1 != (c = reader.read(buf))) {
                    // The stream is decoded with the platform default charset.
                    sb.append(buf, 0, c);
                }
            } finally {
                is.close();
            }

            resp = parseJsonResponse(sb.toString());
            // Runs only after a successful parse, so a malformed body leaves the stored intervals
            // untouched.
            handleIntervalChanges(context, resp.ttl, resp.retryInterval, resp.maxRetryCount);

        } catch (Exception e1) {
            log.e("Error", e1);
            resp = new Response();
            resp.error = e1;
        } finally {
            if (client != null && altUrl != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return resp;
    }

    protected static Response parseJsonResponse(String jsonString) throws JSONException {
        Response response = new Response();

        JSONObject jsonObject = null;

        // Throws JSONException if the text is not an object or lacks "response" or its "entries"
        // array; checkForUpdate's catch turns that into an error Response.
        jsonObject = new JSONObject(jsonString);

        JSONObject resp = jsonObject.getJSONObject("response");
        // ttl and retryInterval are in minutes; the 1440 default is 24 hours, matching
        // DEFAULT_RETRY_INTERVAL once converted.
        response.ttl = resp.optInt("ttl", 1440);
        response.retryInterval = resp.optInt("retryInterval", 1440);
        response.maxRetryCount = resp.optInt("maxRetryCount", DEFAULT_MAX_RETRY_COUNT);


        JSONArray entries = resp.getJSONArray("entries");
        ArrayList<Entry> list = new ArrayList<Entry>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            list.add(new Entry(entry));
        }
        response.entries = list;


        return response;
    }


    /**
     * Stores the intervals (given in minutes) as milliseconds when they differ from the saved ones.
     */
    protected static void handleIntervalChanges(Context context, long newTtl, long newRetryInterval, int newMaxRetryCount) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        long interval = sp.getLong(KEY_UPDATE_INTERVAL, DEFAULT_RETRY_INTERVAL);
        // Example: a ttl of 1440 gives 1440 × 60,000 = 86,400,000 ms, equal to the 24-hour
        // default, so with no saved value nothing is written.
        long newInterval = newTtl * 60 * 1000;
        if (interval != newInterval) {
            sp.edit().putLong(KEY_UPDATE_INTERVAL, newInterval).commit();
        }

        long oldRetryInterval = sp.getLong(KEY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
        long newRetryIntervalMillis = newRetryInterval * 60 * 1000;
        if (oldRetryInterval != newRetryIntervalMillis) {
            sp.edit().putLong(KEY_RETRY_INTERVAL, newRetryIntervalMillis).commit();
        }

        int maxRetryCount = sp.getInt(KEY_MAX_RETRY_COUNT, DEFAULT_MAX_RETRY_COUNT);
        // A negative count is ignored and the stored value kept.
        if (newMaxRetryCount >= 0 && newMaxRetryCount != maxRetryCount) {
            sp.edit().putInt(KEY_MAX_RETRY_COUNT, newMaxRetryCount).commit();
        }

    }

    /**
     * Tries each RFC 822 format in turn; returns null if none matches.
     */
    public static Date parseInternetDate(String dateString) {
        Date result = null;

        // The first format that parses wins: a ParseException moves on to the next format, success
        // breaks out of the loop, and if every format fails the result stays null.
        for (int x = 0; x < RFC_822_DATE_FORMATS.length; ++x) {

            try {
                result = RFC_822_DATE_FORMATS[x].parse(dateString);
            } catch (ParseException e) {
                continue;
            }

            break;

        }

        return result;
    }

    public static DefaultHttpClient getHttpClient(Context context, boolean shared) {
        DefaultHttpClient httpClient;

        // An unshared client is built on each call and belongs to the caller, who shuts down its
        // connection manager when done, as checkForUpdate does.
        if (!shared) {
            httpClient = new DefaultHttpClient();
            HttpConnectionParamBean paramBean = new HttpConnectionParamBean(httpClient.getParams());
            paramBean.setSoTimeout(SOCKET_READ_TIMEOUT);
            paramBean.setConnectionTimeout(CONNECTION_TIMEOUT);
        } else {
            // The null check runs inside the class lock, so concurrent first callers create only
            // one shared client.
            synchronized (DownloadUtil.class) {
                if (null == sHttpClient) {
                    sHttpClient = new DefaultHttpClient();
                    HttpConnectionParamBean paramBean = new HttpConnectionParamBean(sHttpClient.getParams());
                    paramBean.setSoTimeout(SOCKET_READ_TIMEOUT);
                    paramBean.setConnectionTimeout(CONNECTION_TIMEOUT);
                }
            }
            httpClient = sHttpClient;
        }

        return httpClient;
    }

    public static boolean waitForNetwork(Context context, boolean allowWifi) {
        // The defaults are a 25,000 ms timeout with 1,000 ms polls, that is at most 25 checks
        // about a second apart.
        return waitForNetwork(context, NETWORK_WAIT_TIMEOUT, NETWORK_POLL_INTERVAL, allowWifi);
    }

    protected static boolean waitForNetwork(Context context, int timeout, int poll, boolean allowWifi) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connMgr) {
            // x counts waited time in steps of poll, so the loop runs ceil(timeout / poll) times
            // and sleeps after each failed check.
            for (int x = 0; x < timeout; x += poll) {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (null == info) {
                    log.w("NetworkInfo is null");
                } else if (info.isAvailable()) {
                    // Without allowWifi only a mobile connection counts; any other available type
                    // is logged and the wait goes on.
                    if (allowWifi || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        log.i("Network is available");
                        return true;
                    } else {
                        log.w("Network type is not MOBILE");
                    }
                } else {
                    NetworkInfo.DetailedState state = info.getDetailedState();
                    log.i("Network state: " + state);
                }
                log.w("Network is not available");

                try {
                    Thread.sleep(poll);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            log.e("Network not available after " + timeout + " ms");
        }
        // Reached after the timeout, or at once when no ConnectivityManager is available.
        return false;
    }
}
