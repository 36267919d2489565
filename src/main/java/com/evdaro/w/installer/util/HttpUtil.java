/*
 * Sends the installer's HTTP requests, either directly or through a proxy, over Apache HttpClient.
 * A static block builds the shared client sHttpClient and reads settings from string resources: a
 * Wi-Fi switch, an auth URL, proxy host and port, an app id and a Base64 key. executeApiGet builds
 * a query string and asks isAuthDownload which route to take. executeAuthHttp gets a cookie from
 * httpAuthRequest, keeps it in the static authCookie, and tunnels the URL through the auth proxy
 * with a short-lived client. Otherwise executeHttpGetWithHeaders uses the shared client. openUrl
 * and openUrlWithAuthReponse change credentials on that shared client, and those changes affect
 * later requests.
 */
package com.evdaro.w.installer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evdaro.id.logger.Logger;
import com.evdaro.internal.SystemPropertiesException;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.aes.AESEncryptor;
import com.evdaro.w.installer.util.aes.AuthExpiredException;
import com.evdaro.w.installer.util.aes.Verifier;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Support Methods for HTTP Connectivity
 */
public class HttpUtil {

    private static Logger log = Logger.getLogger(HttpUtil.class);

    /**
     * In milliseconds, used as the connect timeout for both clients and for the HTTPS auth
     * connection.
     */
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * Socket read timeout in milliseconds, applied the same way as the connect timeout.
     */
    public static final int CONNECTION_READ_TIMEOUT = 30000;

    /**
     * Applied only to the per-call clients from getAuthHttpClient.
     */
    public static final int MAX_CONNECTIONS = 5;

    /**
     * Stays false if the static block fails before reading the resource, and then isAuthDownload
     * always returns false.
     */
    private static boolean WIFI_LOGIC_ON = false;
    
    private static String AUTH_URL;

    public static String AUTH_PROXY_HOST;

    public static int AUTH_PROXY_PORT;

    public static String AUTH_APP_ID;

    private static String AUTH_KEY;

    /**
     * Raw Set-Cookie value from httpAuthRequest. Null makes executeAuthHttp request a new one, and
     * a 403 response with a Reason header clears it.
     */
    public static String authCookie = null;

    /**
     * Set after the first retry for an expired cookie. Nothing in this class resets it, so that
     * retry happens at most once unless other code clears it.
     */
    public static boolean authCookieRequested = false;

    /**
     * Stays -1 if the package lookup fails, and is sent as the value of the version header.
     */
    private static int appVersion = -1;

    /**
     * Records the most recent URL built by executeApiGet.
     */
    private static String urlTemp = "";

    private static DefaultHttpClient sHttpClient;
    
    static {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_READ_TIMEOUT);

        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new org.apache.http.conn.scheme.Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new org.apache.http.conn.scheme.Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager lets several threads use the one static client at the same time.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
        sHttpClient = new DefaultHttpClient(cm, params);

        try {
            // Util.getApplication() must already be available when this class loads. A
            // NameNotFoundException skips every assignment below, leaving the auth fields null.
            // Other exceptions, such as a non-numeric port, escape the initializer as an
            // ExceptionInInitializerError.
            appVersion = Util.getApplication().getPackageManager()
                    .getPackageInfo(Util.getApplication().getPackageName(), 0).versionCode;

            WIFI_LOGIC_ON = Boolean.parseBoolean(Util.getApplication().getString(R.string.wifi_logic_on));

            AUTH_URL = Util.getApplication().getString(R.string.wifi_auth_scheme) + "://"
                    + Util.getApplication().getString(R.string.wifi_auth_host) + ":"
                    + Util.getApplication().getString(R.string.wifi_auth_port)
                    + Util.getApplication().getString(R.string.wifi_auth_uri);

            AUTH_PROXY_HOST = Util.getApplication().getString(R.string.wifi_proxy_host);

            AUTH_PROXY_PORT = Integer.parseInt(Util.getApplication().getString(R.string.wifi_proxy_port));

            AUTH_APP_ID = Util.getApplication().getString(R.string.wifi_app_id);

            // The resource holds Base64 text decoded without padding, and the bytes become the key
            // string in the platform default charset.
            AUTH_KEY = new String(android.util.Base64.decode(Util.getApplication().getString(R.string.wifi_auth_key),
                    android.util.Base64.NO_PADDING));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an HTTPClient for requests through the authentication proxy, or null if it could not be created
     *
     * @return DefaultHttpClient
     */
    public static DefaultHttpClient getAuthHttpClient() {
        // Each call builds a new client with its own connection manager. The caller must shut it
        // down, which executeAuthHttp does in its finally block.
        DefaultHttpClient aHttpClient;
        try {

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, CONNECTION_READ_TIMEOUT);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new org.apache.http.conn.scheme.Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new org.apache.http.conn.scheme.Scheme("https", sf, 443));
            
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
            aHttpClient = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            log.e(e.getMessage());
            aHttpClient = null;
        }

        return aHttpClient;
    }

    /**
     * Executes a HTTP GET request against the server
     * 
     * @param String
     *            url
     * @param Hashtable
     *            <String,String> Parameters
     * @return String result
     * @throws Exception
     */
    public static String executeApiGet(String url, Hashtable<String, String> params, boolean isPsiCall) throws Exception {
        String content = "";
        // Loop through all the params and create the query string
        if (params != null) {
            boolean first = true;

            // Hashtable enumeration order is unspecified, so the order of parameters can vary
            // between calls. Only values are URL-encoded, not keys. For example, {q="a b"} gives
            // "q=a+b".
            for (Enumeration<String> e = params.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                String value = params.get(key);

                if (!first) {
                    content += "&";
                }
                content += key + "=" + URLEncoder.encode(value, "UTF-8");
                first = false;
            }
        }

        // No "?" is added when params is null or empty, so the URL is used as given.
        String targetUrl = url + ((content.length() == 0) ? "" : "?" + content);

        log.d("executeApiGet: " + targetUrl);

        urlTemp = targetUrl;

        if (isAuthDownload(isPsiCall)) {
            return executeAuthHttp(targetUrl);
        } else {
            return executeHttpGetWithHeaders(targetUrl);
        }

    }

    /**
     * True only for Wi-Fi or WiMAX, with isPsiCall and WIFI_LOGIC_ON both set. For example, mobile
     * data with isPsiCall true returns false.
     */
    public static boolean isAuthDownload(boolean isPsiCall) {
        log.v("isAuthDownload(): AUTH_URL = " + AUTH_URL);
        log.v("isAuthDownload(): AUTH_PROXY_HOST = " + AUTH_PROXY_HOST);
        log.v("isAuthDownload(): AUTH_PROXY_PORT = " + AUTH_PROXY_PORT);
        log.v("isAuthDownload(): AUTH_APP_ID = " + AUTH_APP_ID);
        log.v("isAuthDownload(): AUTH_KEY set = " + (AUTH_KEY != null));

        boolean useAuth = false;
        int connection = Util.getConnectionType(Util.getApplication());
        if ((connection == ConnectivityManager.TYPE_WIFI || connection == ConnectivityManager.TYPE_WIMAX)
                && isPsiCall) {
            useAuth = true;
        }

        log.d("isAuthDownload(): Returning = " + (useAuth && WIFI_LOGIC_ON) + " for connection type = " + connection
                + "; WIFI_LOGIC_ON switch = " + WIFI_LOGIC_ON);

        // only use auth logic when both the Wi-Fi switch and auth-logic switch are on.
        return useAuth && WIFI_LOGIC_ON;
    }

    public static boolean isWifiLogicOn() {
        return WIFI_LOGIC_ON;
    }

    /**
     * Executes HTTP Get with the x-wap-profile, Basic Proxy-Authorization and version headers; plain HTTP requests
     * are routed through the proxy when required.
     * 
     * @param targetUrl
     * @return String the raw XML call as String
     * @throws Exception
     */
    public static String executeHttpGetWithHeaders(String targetUrl) throws Exception {
        log.d("executeHttpGetWithHeaders(): ");
        HttpGet httpget = new HttpGet(targetUrl);
        httpget.addHeader("x-wap-profile", Util.getUaProfile());
        // The NAI with ":pcs" appended is sent as Basic credentials in the proxy header.
        String naiString = Util.getNai() + ":pcs";
        String encodedNai = Base64.encodeBytes(naiString.getBytes());
        httpget.addHeader("Proxy-Authorization", "Basic " + encodedNai);
        httpget.addHeader("Accept", "*/*");
        httpget.addHeader("sprintid-version", "" + appVersion);

        // Route plain HTTP traffic through the proxy
        Uri uri = Uri.parse(targetUrl);
        // Only plain-http URLs that Util.isUseMagForUri accepts go through the proxy from
        // getHttpHost; HTTPS goes direct.
        if (Util.isUseMagForUri(uri) && "http".equals(uri.getScheme())) {
            HttpHost proxy = getHttpHost();
            httpget.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        logHeaders(httpget);

        // A non-2xx status is not an error here; readAsStreamBasic then returns null.
        HttpResponse response = sHttpClient.execute(httpget);
        log.d("executeHttpGetWithHeaders(): Server says: " + response.getStatusLine());
        try {
            return readAsStreamBasic(response);
        } finally {
            // Consuming the entity releases the connection back to the shared manager's pool;
            // without this the connection would stay leased.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }

    }

    /**
     * Method using the response return from the HTTPClient execute method. This method uses a ByteArrayOutputStream to read the data
     * 
     * @param response
     * @return
     * @throws Exception
     */
    private static String readAsStreamBasic(HttpResponse response) throws Exception {
        String httpResponseString = null;

        if (response != null) {
            int httpStatusCode = response.getStatusLine().getStatusCode();
            // Any 2xx status is read, and every other status returns null without reading the
            // body.
            if (httpStatusCode >= HttpStatus.SC_OK && httpStatusCode <= 299) {
                logHeaders(response);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    log.d("readAsStreamBasic(): Content Length = " + entity.getContentLength());
                    InputStream is = entity.getContent();
                    if (is != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        int totalBytes = 0;
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // The body is copied in chunks of up to 1024 bytes until read returns -1.
                        while ((bytesRead = bis.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            log.d("readAsStreamBasic(): Total Read = " + totalBytes + " Current Read = " + bytesRead);
                        }
                        // Decodes with the platform default charset.
                        httpResponseString = baos.toString();
                    }
                }
            }
        }

        return httpResponseString;
    }

    private static void logHeaders(HttpGet rqst) {
        // The check avoids building header strings when debug logging is off.
        if (log.isLoggable(android.util.Log.DEBUG)) {
            if (rqst != null) {
                logHeaders("REQUEST-HEADERS", rqst.getAllHeaders());
            }
        }
    }

    private static void logHeaders(HttpResponse resp) {
        if (log.isLoggable(android.util.Log.DEBUG)) {
            if (resp != null) {
                logHeaders("RESPONSE_HEADERS", resp.getAllHeaders());
            }
        }
    }

    private static void logHeaders(String prefix, Header[] headers) {
        if (headers == null || headers.length == 0) {
            return;
        }

        // Output looks like "PREFIX:  * Name | value * Name2 | value2".
        StringBuilder sb = new StringBuilder(prefix + ": ");
        for (int i = 0; i < headers.length; i++) {
            sb.append(" * " + headers[i].getName() + " | " + headers[i].getValue());
        }

        log.d(sb.toString());
    }

    /**
     * Requests an AES authentication cookie if none is held, then executes the original HttpGet through the
     * authentication proxy, with Basic Proxy-Authorization
     * 
     * @param psiRequestUrl
     * @return String
     * @throws Exception
     * @throws AuthExpiredException
     */
    public static String executeAuthHttp(String psiRequestUrl) throws Exception, AuthExpiredException {
        log.d("executeAuthHttp(): " + psiRequestUrl);
        String httpResponseString = null;
        log.d("executeAuthHttp(): authCookie:" + authCookie);

        // The cookie is fetched lazily. If httpAuthRequest fails, authCookie stays null and the
        // method returns null without sending the request.
        if (authCookie == null) {
            log.d("REQUESTING AUTH TOKEN FOR THE HTTPGET REQUEST");
            httpAuthRequest();
        }

        if (authCookie != null) {
            URL requestUrl = new URL("https://" + AUTH_PROXY_HOST + ":" + AUTH_PROXY_PORT + "/?uri="
                    + URLEncoder.encode(psiRequestUrl, "UTF-8"));

            log.d("URL:" + requestUrl.toString());
            
            HttpGet httpget = new HttpGet(requestUrl.toString());
            httpget.addHeader("x-wap-profile", Util.getUaProfile());
            String naiString = Util.getNai() + ":pcs";
            String encodedNai = Base64.encodeBytes(naiString.getBytes());
            httpget.addHeader("Proxy-Authorization", "Basic " + encodedNai);
            httpget.addHeader("Accept", "*/*");
            // Both the cookie and the app id go with the request so the proxy can check them.
            httpget.addHeader("Cookie", authCookie);
            httpget.addHeader("AppAuth", AUTH_APP_ID);
            
            DefaultHttpClient authClient = getAuthHttpClient();
            try {
            HttpResponse response = authClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            
            log.d("executeAuthHttp(): Server says: " + response.getStatusLine());
            
            // A status of 404 or higher is only logged, and the method returns null.
            if (code < 404) {
                // Process headers
                log.d("HTTP GET for URL: " + psiRequestUrl);
    
                if (code >= HttpStatus.SC_OK && code <= 299) {
                    httpResponseString = readAsStreamBasic(response);
                } else if (code == HttpStatus.SC_MOVED_PERMANENTLY
                        || code == HttpStatus.SC_MOVED_TEMPORARILY) {
       
                    // Attempt to use location header.
                    Header locationHeader = response.getLastHeader("Location");
                    String location = locationHeader == null ? null : locationHeader.getValue();
                    log.d("Location: " + location);
                    
                    // A redirect is followed by calling this method again with Location, which
                    // wraps that URL through the proxy. If the recursive call fails, the error is
                    // logged and null is returned.
                    if ((location!= null)) {                    
                        try {
                            httpResponseString = executeAuthHttp(location);
                            return httpResponseString;
                        } catch (Exception ex) {
                            log.d("Failed HTTP Auth request after 301|302|304", ex);
                            log.e("Failed HTTP Auth request after 301|302|304");
                        }
                    }
                    
                    
                } else if (code == HttpStatus.SC_FORBIDDEN ){
                    // Each Reason header clears the cookie. On the expired-cookie reason, the
                    // first such failure retries once: authCookie is null, so the retry requests a
                    // new cookie before sending again. The loop stops after that reason.
                    Header[] headers = response.getHeaders("Reason");
    
                    for (Header h : headers) {
                        log.d(h.getName() + " : " + h.getValue());
                        authCookie = null;
                    
                        if (h.getValue().equalsIgnoreCase("Expired Authentication Cookie")) {
                            log.d("AUTH TOKEN EXPIRED FOR HTTP GET");
                            
                            if (!authCookieRequested) {
                                authCookieRequested = true;
                                authCookie = null;     
                                
                                try {
                                    log.d("again call executeAuthHttp");
                                    httpResponseString = executeAuthHttp(psiRequestUrl);
                                } catch (Exception ex) {
                                    log.d("Failed HTTP Auth request after 403", ex);
                                    log.e("Failed HTTP Auth request after 403");
                                }                            
                                
                            }
                            
                            break;
                        }
                    }   
                } 
            } else {
                log.d("HTTP GET failed for URL: " + psiRequestUrl);
                log.e("Server says: " + response.getStatusLine());
            }
            } finally {
                // Each client from getAuthHttpClient is used once, so its connections are closed here.
                authClient.getConnectionManager().shutdown();
            }
        }

        log.d("XML: " + httpResponseString);

        return httpResponseString;
    }

    /**
     * The host comes from a string resource, and the port is fixed at 80.
     */
    public static HttpHost getHttpHost() {

        String proxyHost = Util.getApplication().getString(R.string.http_proxy_host);
        int proxyPort = 80;
        
        log.d("Proxy Host: " + proxyHost);
        log.d("Proxy Port: " + proxyPort);
        
        return new HttpHost(proxyHost, proxyPort);
    }

    /**
     * Method using the entity return from the HTTPClient response. This method uses String builder to read the data
     * 
     * @param url
     * @param postData
     * @param contentType
     * @param addHeaderWapPofile
     * @param addHeaderNAI
     * @param addHeaderUA
     * @return
     * @throws Exception
     */
    public static String executeHttpPostWithHeaders(String url, String postData, String contentType,
            boolean addHeaderWapPofile, boolean addHeaderNAI, boolean addHeaderUA)
            throws Exception {
        log.d("Util.executeHttpPostWithHeaders: url= " + url);
        log.d("Util.executeHttpPostWithHeaders: post= " + postData);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept-Language", Util.getApplication().getString(R.string.http_header_accept_language));
        httpPost.addHeader("sprintid-version", "" + appVersion);
        
        if (addHeaderWapPofile) {
            httpPost.setHeader("x-wap-profile", Util.getUaProfile());
        }

        if (addHeaderNAI) {
            String naiString = Util.getNai() + ":pcs";
            String encodedNai = Base64.encodeBytes(naiString.getBytes());
            httpPost.setHeader("Proxy-Authorization", "Basic " + encodedNai);
        }

        if (addHeaderUA) {
            httpPost.setHeader("User-Agent", Util.getUserAgent());
        }

        // Uses the shared client, so credentials set by openUrl also apply here.
        DefaultHttpClient client = sHttpClient;
        StringEntity body = new StringEntity(postData);
        httpPost.setHeader("Content-Type", contentType);
        httpPost.setEntity(body);
        
        try {
            HttpResponse res = client.execute(httpPost);
            log.d("Server says: " + res.getStatusLine());
            int code = res.getStatusLine().getStatusCode();
            // This HttpException is thrown inside the try. The catch below aborts the request and
            // wraps it in a second HttpException, so any status other than 200 reaches the caller
            // that way.
            if (code != HttpStatus.SC_OK) {
                throw new HttpException("Http request failed: Server Says " + res.getStatusLine().getStatusCode());
            } else {
                HttpEntity entity = res.getEntity();
                String responseBody = null;
                if (entity != null) {
                    long len = entity.getContentLength();
                    log.d("Util.executeHttpPostWithHeaders: len= " + len);
                    
                    // Unknown length (-1) or 2048 bytes and more are read byte by byte and
                    // decoded as UTF-8; shorter bodies use EntityUtils.
                    if (len == -1 || len >= 2048) { 
                        // -1 in case the Content-Length wasn't set
                        ByteArrayOutputStream sb = new ByteArrayOutputStream();
                        InputStream is = entity.getContent();
                        int ch;
                        while ((ch = is.read()) != -1) {
                            sb.write(ch);
                        }

                        is.close();
                        return sb.toString("UTF-8");
                    } else {
                        responseBody = EntityUtils.toString(entity);
                    }
                }

                return responseBody;
            }

        } catch (Exception e) {
            // Aborting releases the connection held by the shared client before the error is
            // rethrown.
            httpPost.abort();
            throw new HttpException("Http request failed IO: " + e.toString(), e);
        }

    }

    /**
     * Executes an HTTPS POST sending the AES-encrypted credentials in the ClientAuth request header
     * 
     * @return String The cookie received after executing the HTTP POST
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SystemPropertiesException
     */
    public static String httpAuthRequest() throws IOException, InvalidKeyException, SystemPropertiesException {
        log.d("httpAuthRequest(): ");
        
        // The plaintext is "nai|esn|millis". For example, n, e and 1000 give "n|e|1000", so each
        // request encrypts a different string.
        String nai = Util.getNai();
        String esn = Util.getMEID();
        
        long currDate = new Date().getTime();
        String authString = nai + "|" + esn + "|" + currDate;

        HttpsURLConnection con = null;
        
        try {
            // TLS context using the platform's default trust managers
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            context.init(null, null, new SecureRandom());

            log.v("Using AUTH_KEY set = " + (AUTH_KEY != null));
            String encryptAuth = AESEncryptor.encrypt(AUTH_KEY, authString);
            log.v("encryptAuth: " + encryptAuth);

            URL authUrl = new URL(AUTH_URL);
            log.v("AUTH_URL inside httpAuthRequest: " + AUTH_URL);
            
            con = (HttpsURLConnection) authUrl.openConnection();
            con.setSSLSocketFactory(context.getSocketFactory());
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(CONNECTION_READ_TIMEOUT);

            con.setRequestProperty("ClientAuth", encryptAuth);
            con.setRequestProperty("AppAuth", AUTH_APP_ID);
            con.setUseCaches(false);
            con.connect();

            // The raw header value is stored statically and reused by every later executeAuthHttp
            // call until it is cleared.
            authCookie = con.getHeaderField("Set-Cookie");
            log.d("HeaderFieldDate:" + con.getHeaderFieldDate("Set-Cookie", 0));
            log.d("Response Message:" + con.getResponseMessage());
            log.d("Response Code:" + con.getResponseCode());
            log.d("AuthCookie:" + authCookie);

            // A value of length 0 or 1 is treated as no cookie. A missing header makes length()
            // throw, and the general catch logs that, leaving authCookie null.
            if (authCookie.length() <= 1) {
                authCookie = null;
            }
        } catch (NoSuchAlgorithmException e) {
            log.e("httpAuthRequest(): Unexpected error", e);
        } catch (KeyManagementException e) {
            log.e("httpAuthRequest(): Unexpected error", e);
        } catch (Exception e) {
            // Every exception inside the try is logged and swallowed, so the caller only sees a
            // null or unchanged cookie.
            log.e("httpAuthRequest(): Unexpected error; will return null authCookie", e);
        } finally {
            log.d("httpAuthRequest(): finally");
            if (con != null) {
                try {
                    con.disconnect();
                } catch (RuntimeException rtEx) {
                    log.e("Failed to Close Network Connection");
                }
            }
        }

        // Returns the static field. After a failure it returns whatever was there before, which is
        // null when called from executeAuthHttp.
        return authCookie;
    }

    /**
     * Opens the URL with the shared HttpClient and returns the response content stream
     * 
     * @return InputStream
     * @throws HttpException
     */
    public static InputStream openUrl(Context context, String url, String username, String password) throws HttpException {
        HttpGet get = new HttpGet(url);
        get.setHeader("user-agent", context.getString(R.string.user_agent));
        DefaultHttpClient client = sHttpClient;

        // The credentials stay in the shared client's provider for later requests. A URL without a
        // port gives -1, which AuthScope treats as any port.
        if (username != null) {
            Uri uri = Uri.parse(url);
            AuthScope authScope = new AuthScope(uri.getHost(), uri.getPort());
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            client.getCredentialsProvider().setCredentials(authScope, creds);
        }

        try {
            HttpResponse res = client.execute(get);
            log.d("Server says: " + res.getStatusLine());

            // The stream is returned whatever the status, and the caller must close it to release
            // the connection.
            return res.getEntity().getContent();
        } catch (Exception e) {
            get.abort();
            throw new HttpException("Http request failed", e);
        }
    }

    public static InputStream openUrlWithAuthReponse(String url, boolean addHeaderWapPofile, boolean addHeaderNAI,
            boolean addHeaderUA, String userName, String password)
            throws HttpException, AuthenticationException {
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Accept-Language", Util.getApplication().getString(R.string.http_header_accept_language));

        if (addHeaderWapPofile) {
            httpget.setHeader("x-wap-profile", Util.getUaProfile());
        }

        if (addHeaderNAI) {
            String naiString = Util.getNai() + ":pcs";
            String encodedNai = Base64.encodeBytes(naiString.getBytes());
            httpget.setHeader("Proxy-Authorization", "Basic " + encodedNai);
        }

        if (addHeaderUA) {
            httpget.setHeader("User-Agent", Util.getUserAgent());
        }

        DefaultHttpClient client = sHttpClient;

        if (userName != null) {
            Uri uri = Uri.parse(url);
            AuthScope authScope = new AuthScope(uri.getHost(), uri.getPort());
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, password);
            client.getCredentialsProvider().setCredentials(authScope, creds);
        } else {
            // A null userName clears every credential on the shared client, including those set by
            // openUrl.
            client.getCredentialsProvider().clear();
        }

        try {
            HttpResponse res = client.execute(httpget);
            log.d("Server says: " + res.getStatusLine());
            int code = res.getStatusLine().getStatusCode();

            // 401 and 403 throw AuthenticationException, and any other status of 400 or more
            // throws HttpException.
            if (code >= HttpStatus.SC_BAD_REQUEST) {
                if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
                    throw new AuthenticationException("Authentication Exception");
                }

                throw new HttpException("Http request failed: " + code + " "
                        + res.getStatusLine().getReasonPhrase());
            } else {
                return res.getEntity().getContent();
            }

        } catch (AuthenticationException ae) {
            httpget.abort();
            throw ae;
        } catch (Exception e) {
            httpget.abort();
            throw new HttpException("Http request failed IO", e);
        }

    }
}
