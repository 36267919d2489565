/*
 * Builds and sends one HTTP or HTTPS request and turns the reply into an HttpResponse. The
 * constructor checks the URL and adds a User-Agent header and, when one can be found, a Base64
 * device identifier header. Callers then add headers, URL-encoded query parameters, a method and a
 * body, and finally call execute. execute appends the query string, checks or binds a network
 * through CellularNetworkManager, opens the connection and applies the headers. For POST and PUT
 * it writes the body, then reads the reply through readResponse. Any exception makes it return
 * null, and a cellular network acquired for ignoreCache is released in its finally block.
 */
package com.evdaro.ms.smf.internal.http

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.webkit.URLUtil
import com.evdaro.ms.smf.internal.util.CellularNetworkManager
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.SimIdentity
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

/**
 * Connect and read timeouts are applied separately, and the read timeout bounds each wait for data
 * rather than the whole transfer.
 */
private const val connectTimeoutMs = 65000
private const val readTimeoutMs    = 65000

/**
 * One shared instance is returned by getDateFormat; Locale.US keeps day and month names in English
 * whatever the device locale is.
 */
private val dateFormat: DateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)

/**
 * Built once from Build fields when this file's statics initialize; the default User-Agent of
 * every request.
 */
private val userAgent =
        "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID}; SMF/6.5.0; M/${Build.MANUFACTURER}) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"

/**
 * Identical to userAgent except for the trailing " noTouch" token.
 */
private val userAgentNoTouch =
        "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID}; SMF/6.5.0; M/${Build.MANUFACTURER}) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 noTouch"

class HttpRequest(private val context: Context, private var url: String) {

    // region Fields.
    private var hostnameVerifier: HostnameVerifier? = null

    /**
     * Public and settable directly, which skips the non-empty check in setMethod; execute compares
     * it case-sensitively, so "post" is sent without a body.
     */
    var httpMethod  = "GET"
    /**
     * Despite the name, this selects the network path: true requires acquiring and binding the
     * cellular network, and false only requires any connected active network.
     */
    var ignoreCache = false
    //endregion

    // region Properties.
    val host: String?
        get() {
            try {
                return URL(url).host
            }
            catch (e: MalformedURLException) {
                return null
            }
        }

    val path: String
        get() {
            try {
                return URL(url).path
            }
            catch (e: MalformedURLException) {
                return ""
            }
        }

    val pathAndQuery: String
        get() {
            var path: String
            try {
                path = URL(url).path
            }
            catch (e: MalformedURLException) {
                path = ""
            }

            return path + buildQueryString()
        }

    val port: Int
        get() {
            try {
                val url = URL(url)
                val port = url.port
                return if (port == -1)
                    url.defaultPort
                else
                    port
            }
            catch (e: MalformedURLException) {
                return if (url.startsWith("https")) 443 else 80
            }
        }
    /**
     * An empty body means nothing is written; setBody rejects empty values, so a body cannot be
     * cleared once set.
     */
    private var body = ""

    /**
     * Keys are exact strings, so "Accept" and "accept" are kept and sent as separate entries.
     */
    val headers =  mutableMapOf<String, MutableList<String>>()
    /**
     * Holds already-encoded keys and values; a repeated key overwrites the earlier value, and
     * HashMap gives no fixed order in the query string.
     */
    val queryParams = HashMap<String, String>()
    //endregion

    // region Constructor.
    init {
        require(url.isNotEmpty()) { "URL cannot be empty" }
        // A failed check throws IllegalArgumentException before any header is added.
        require(URLUtil.isValidUrl(url) && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) { "Illegal URL" }

        addHeader("User-Agent", getUserAgent(), false)
        // An empty result means no identifier could be found, and the header is then left out.
        val deviceId = getDeviceId(context)
        if (deviceId.isNotEmpty()) {
            addHeader("X-Sprint-DeviceId", deviceId, false)
        }
    }
    //endregion

    // region Functions.

    // region Add Headers & queryParams.
    fun addHeader(key: String, value: String?, replace: Boolean = false): HttpRequest {
        // An empty key throws, while a null or empty value is silently ignored so that chained
        // calls keep working.
        require(key.isNotEmpty()) { "Header key and value cannot be empty" }
        if (value == null || value.isEmpty())
            return this

        val headers: MutableList<String>
        // replace drops every earlier value for the key; otherwise the existing list is appended
        // to in place.
        if (replace) {
            this.headers.remove(key)
            headers = ArrayList()
        }
        else {
            if (this.headers.containsKey(key))
                headers = this.headers[key]!!
            else
                headers = ArrayList()
        }

        headers.add(value)

        this.headers[key] = headers
        return this
    }

    /**
     * Unlike addHeader, empty values and empty lists are stored as given; execute later skips
     * empty lists.
     */
    fun addHeaders(headersList: Map<String, List<String>>): HttpRequest {
        require(headersList.isNotEmpty()) { "Header key and value cannot be empty" }

        for (keyValuePair in headersList) {
            val headerValue = keyValuePair.value

            val valueList: MutableList<String>
            if (this.headers.containsKey(keyValuePair.key))
                valueList = this.headers[keyValuePair.key]!!
            else
                valueList = ArrayList(headerValue.size)

            valueList.addAll(headerValue)
            headers[keyValuePair.key] = valueList
        }

        return this
    }

    fun addParameter(key: String, value: String?): HttpRequest {
        require(key.isNotEmpty()) { "Parameter key and value cannot be empty" }
        if (value == null || value.isEmpty())
            return this

        try {
            // Uses form encoding, so "a b" becomes "a+b"; if encoding fails, the parameter is
            // dropped silently.
            val encodedKey = URLEncoder.encode(key, "UTF-8")
            val encodedValue = URLEncoder.encode(value, "UTF-8")
            queryParams.put(encodedKey, encodedValue)
        }
        catch (e: UnsupportedEncodingException) {
        }

        return this
    }

    fun addParameters(parameters: Bundle): HttpRequest {
        for (key in parameters.keySet()) {
            // Bundle.getString returns null for values that are not strings, and addParameter then
            // skips them.
            val value = parameters.getString(key)
            addParameter(key, value)
        }

        return this
    }
    //endregion

    // region Set HTTP Method and Body.
    fun setMethod(value: String) {
        require(value.isNotEmpty()) { "HTTP method cannot be empty" }
        this.httpMethod = value
    }

    fun setBody(value: String) {
        require(value.isNotEmpty()) { "Body cannot be empty" }

        // Replaced on every call, so only the digest of the latest body is sent.
        addHeader("Content-MD5", HexUtil.md5Base64(value), true)
        this.body = value
    }
    //endregion

    fun execute(): HttpResponse? {
        val cellularManager = CellularNetworkManager.getInstance(context)

        try {
            val queryString = buildQueryString()
            var urlAndParams = if (url.contains('?') && queryString.isNotEmpty()) url + "&" + queryString.substring(1) else url + queryString

            // These early returns happen inside try, so the finally block still calls
            // releaseNetwork even when acquiring failed.
            if (ignoreCache && !cellularManager.acquireNetwork()) {
                return null
            }

            if (ignoreCache && !cellularManager.isCellularBound())
                return null

            if (!ignoreCache) {
                val connectivityManager = cellularManager.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val activeNetwork = connectivityManager?.activeNetworkInfo
                if (activeNetwork == null || !activeNetwork.isConnected) {
                    return null
                }
            }

            val conn = CellularNetworkManager.getInstance(context).openConnection(urlAndParams, ignoreCache)
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs

            conn.instanceFollowRedirects = true
            conn.useCaches = false
            conn.requestMethod = httpMethod

            val hostnameVerifier = hostnameVerifier
            // Applied only to HTTPS connections; plain HTTP ignores it.
            if (hostnameVerifier != null && conn is HttpsURLConnection) {
                conn.hostnameVerifier = hostnameVerifier
            }

            for (keyValuePair in headers) {
                val headerName = keyValuePair.key
                val headerValues = keyValuePair.value

                // Several values are added one by one, while a single value uses
                // setRequestProperty, which overwrites any existing property of that name.
                if (headerValues.size > 1) {
                    for (headerValue in headerValues) {
                        conn.addRequestProperty(headerName, headerValue)
                    }
                }
                else if (headerValues.size == 1) {
                    val headerValue = headerValues[0]
                    conn.setRequestProperty(headerName, headerValue)
                }
            }

            // Only these exact method names get doOutput, so a body set for any other method is
            // never sent.
            if (httpMethod == "POST" || httpMethod == "PUT") {
                conn.doInput = true
                conn.doOutput = true
                if (body.isNotEmpty()) {
                    // Asking for outputStream opens the connection; on a write failure it
                    // disconnects and rethrows, and the outer catch turns that into null.
                    val postStream = conn.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(postStream, Charset.forName("UTF-8")))
                    try {
                        writer.write(body)
                        writer.flush()
                    }
                    catch (e: IOException) {
                        conn.disconnect()
                        throw e
                    }
                    finally {
                        writer.close()
                        postStream.close()
                    }
                }
            }
            else {
                conn.doInput = true
                conn.doOutput = false
            }

            // connect() does nothing if writing the body already opened the connection.
            conn.connect()
            return readResponse(conn)
        }
        catch (ex: Exception) {
            return null
        }
        finally {
            // Paired with acquireNetwork, which runs on every ignoreCache call, whatever the
            // result.
            if (ignoreCache)
                cellularManager.releaseNetwork()
        }
    }
    // endregion

    // region Private Functions.
    private fun buildQueryString(): String {
        val queryString = StringBuilder()
        if (queryParams.isEmpty())
            return queryString.toString()

        queryString.append("?")
        var first = true
        for (pair in queryParams) {
            if (first)
                first = false
            else
                queryString.append("&")

            queryString.append(pair.key).append("=").append(pair.value)
        }

        return queryString.toString()
    }
    // endregion

    // region Companion Object.
    companion object {

        @JvmStatic
        fun getDateFormat(): DateFormat {
            return dateFormat
        }

        @JvmStatic
        fun getUserAgent(): String {
            return userAgent
        }

        @JvmStatic
        fun getUserAgentNoTouch(): String {
            return userAgentNoTouch
        }

        /**
         * Unlike the fixed strings, this URL-encodes the model ("Pixel 7" becomes "Pixel+7") and
         * adds the S/ and A/ version tokens.
         */
        fun buildUserAgent(sdkVersionName: String, applicationVersionName: String): String {
            val safeModel = try {
                URLEncoder.encode(Build.MODEL, "UTF-8")
            }
            catch (e: UnsupportedEncodingException) {
                Build.MODEL
            }

            return "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; $safeModel Build/${Build.ID}; SMF/6.5.0; M/${Build.MANUFACTURER}; S/$sdkVersionName; A/$applicationVersionName) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        }

        /**
         * Always appends and never replaces existing values.
         */
        fun addHeader(request: HttpRequest, key: String, value: String?): HttpRequest {
            return request.addHeader(key, value, false)
        }

        /**
         * Takes the first non-empty value in the order IMEI, MEID, IMSI, ANDROID_ID, adds a tag
         * and Base64-encodes its UTF-8 bytes without line wrapping; "IMEI/123" becomes
         * "SU1FSS8xMjM=".
         */
        @SuppressLint("HardwareIds") fun getDeviceId(context: Context): String {
            var clientId: String? = null
            val simIdentity = SimIdentity.PARSER.parse(context)
            val imei = simIdentity.imei
            if (imei.isNotEmpty())
                clientId = "IMEI/$imei"

            if (clientId.isNullOrEmpty()) {
                val meid = simIdentity.meid
                if (meid.isNotEmpty())
                    clientId = "MEID/$meid"
            }

            if (clientId.isNullOrEmpty()) {
                val imsi = simIdentity.imsi
                if (imsi.isNotEmpty())
                    clientId = "IMSI/$imsi"
            }

            if (clientId.isNullOrEmpty()) {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrEmpty())
                    clientId = "ASN/$androidId"
            }

            if (clientId.isNullOrEmpty())
                return ""

            val clientIdBytes = clientId!!.toByteArray(Charset.forName("UTF-8"))
            return Base64.encodeToString(clientIdBytes, Base64.NO_WRAP)
        }

        // region Private Functions.

        private fun readResponse(connection: HttpURLConnection): HttpResponse? {
            val response = HttpResponse()

            try {
                response.statusCode = connection.responseCode

                for (headerField in connection.headerFields) {
                    val headerValues = headerField.value
                    if (headerValues == null || headerValues.isEmpty())
                        continue

                    // HttpURLConnection reports the status line under a null key, so it is left
                    // out of the headers.
                    if (headerField.key == null || headerField.key.isNullOrEmpty())
                        continue

                    response.headers.put(headerField.key, headerValues)
                }

                val responseStream: InputStream?
                if (response.statusCode < 400)
                    responseStream = connection.inputStream
                else
                    responseStream = connection.errorStream

                // use closes the reader; bufferedReader decodes as UTF-8 whatever charset the
                // server declares.
                response.body = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            catch (ex: Exception) {
                // Any read failure discards the partly filled response and returns null.
                return null
            }

            return response
        }
        //endregion
    }
    //endregion
}
