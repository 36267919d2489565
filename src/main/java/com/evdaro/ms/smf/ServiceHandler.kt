package com.evdaro.ms.smf

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.NetworkUtils
import com.evdaro.ms.smf.oauth.OAuthClient
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import com.evdaro.ms.smf.usage.UsageManager
import com.evdaro.ms.smf.usage.UsageStatsInfo
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The in-process request processor: takes the requests CarrierServiceClient would send to the
 * carrier service app and answers them on its own thread through the message's replyTo, with the
 * request echoed in smf_original_request and the JSON answer in smf_response_body.
 *
 * Local requests (category 0) are answered from the device. OAuth (1), Wi-Fi calling status (2)
 * and remote API (3) requests go over HTTP to the carrier API server named by the library's
 * preferences: `serverUrl` followed by `quvPath`, with the token endpoints at `/oauth/token` and
 * `/oauth/revoke` and the service status at `/smf/2.0/services/{name}` under it. What the app
 * cannot do without privileges (setting the global proxy, GID2) is answered with an error body.
 */
class ServiceHandler private constructor(context: Context, thread: HandlerThread) : Handler(thread.looper) {

    private val appContext: Context = context.applicationContext

    override fun handleMessage(msg: Message) {
        val request = msg.data
        val body: JSONObject = try {
            process(msg.what, request)
        } catch (e: SecurityException) {
            error(ErrorResponse.Error.CODE_FORBIDDEN, "forbidden")
        } catch (e: Exception) {
            error(ErrorResponse.Error.CODE_INTERNAL, e.toString())
        }
        val reply = Message.obtain()
        reply.data = Bundle().apply {
            putBundle(SmfContract.Responses.EXTRA_ORIGINAL_REQUEST, request)
            putString(SmfContract.Responses.EXTRA_RESPONSE_BODY, body.toString())
        }
        try {
            msg.replyTo?.send(reply)
        } catch (ignored: Exception) {
            // the caller is gone; its request times out
        }
    }

    private fun process(category: Int, request: Bundle): JSONObject = when (category) {
        0 -> local(request.getInt(SmfContract.Requests.EXTRA_TRANSACTION_ID, -1), request)
        1 -> oauth(request)
        2 -> serviceStatus(request)
        3 -> remote(request)
        else -> notSupported()
    }

    private fun notSupported() = error(ErrorResponse.Error.CODE_NOT_SUPPORTED, "not_supported")

    private fun local(transactionId: Int, request: Bundle): JSONObject {
        val telephony = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return when (transactionId) {
            101 -> JSONObject().put("api_level", BuildConfig.API_LEVEL)
            6 -> JSONObject().put("gid1", telephony?.groupIdLevel1 ?: "")
            8 -> JSONObject().put("carrierId", telephony?.simCarrierIdName?.toString() ?: "")
            104 -> JSONObject().put("globalProxy", NetworkUtils.getSystemProxy(appContext)?.let {
                JSONObject().put("proxyHost", it.host).put("proxyPort", it.port)
                    .put("proxyExclList", it.exclusionList.joinToString(","))
            } ?: JSONObject())
            105 -> usageStats(request)
            else -> notSupported()
        }
    }

    private fun usageStats(request: Bundle): JSONObject {
        val manager = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val begin = request.getLong("begintime")
        val end = request.getLong("endtime")
        val stats = manager.queryUsageStats(request.getInt("intervalType"), begin, end).orEmpty()
        fun entry(packageName: String, status: Int, lastUsed: Long = 0, foreground: Long = 0) = JSONObject()
            .put("callingPackageName", packageName).put("status", status).put("lastTimeUsed", lastUsed)
            .put("totalTimeInForeground", foreground).put("begintime", begin).put("endtime", end)
        val list = JSONArray()
        if (request.getSerializable("type") == UsageManager.UsageTypeOfRequest.ALL_PACKAGES) {
            stats.forEach { list.put(entry(it.packageName, UsageStatsInfo.SUCCEEDED, it.lastTimeUsed, it.totalTimeInForeground)) }
        } else {
            request.getStringArrayList("callingPackageName").orEmpty().forEach { name ->
                val stat = stats.firstOrNull { it.packageName == name }
                list.put(when {
                    stat != null -> entry(name, UsageStatsInfo.SUCCEEDED, stat.lastTimeUsed, stat.totalTimeInForeground)
                    !isInstalled(name) -> entry(name, UsageStatsInfo.PACKAGE_NOT_INSTALLED)
                    else -> entry(name, UsageStatsInfo.NO_USAGE_INFORMATION)
                })
            }
        }
        return JSONObject().put("usageStatsList", list)
    }

    private fun isInstalled(packageName: String) = try {
        appContext.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun baseUrl(): String {
        val preferences = Preferences.get(appContext)
        return preferences.serverUrl + preferences.quvPath
    }

    private fun oauth(request: Bundle): JSONObject {
        val revoke = request.getInt(SmfContract.Requests.EXTRA_TRANSACTION_ID) == 1
        val client = mapOf(
            "client_id" to request.getString(SmfContract.Requests.EXTRA_OAUTH_CLIENT_ID),
            "client_secret" to request.getString(SmfContract.Requests.EXTRA_OAUTH_CLIENT_SECRET)
        )
        val form = if (revoke) {
            client + ("token" to OAuthTokenImpl.fromJsonString(appContext,
                request.getString(SmfContract.Requests.EXTRA_OAUTH_TOKEN))?.tokenKey)
        } else {
            client + mapOf(
                "grant_type" to request.getString(SmfContract.Requests.EXTRA_OAUTH_GRANT_TYPE),
                "code" to request.getString(SmfContract.Requests.EXTRA_OAUTH_CODE),
                "username" to request.getString(SmfContract.Requests.EXTRA_OAUTH_USERNAME),
                "password" to request.getString(SmfContract.Requests.EXTRA_OAUTH_PASSWORD),
                "refresh_token" to request.getString(SmfContract.Requests.EXTRA_OAUTH_REFRESH_TOKEN)
            )
        }
        val http = HttpRequest(appContext, baseUrl() + if (revoke) "/oauth/revoke" else "/oauth/token")
        http.setMethod("POST")
        http.addHeader("Content-Type", "application/x-www-form-urlencoded")
        http.addHeader("x-spr-date", HttpRequest.getDateFormat().format(Date()))
        http.setBody(form.filterValues { !it.isNullOrEmpty() }.entries
            .joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" })
        return send(http)
    }

    /** Wi-Fi calling (DEG) service status: GET `/smf/2.0/services/{service_name}` under the base URL. */
    private fun serviceStatus(request: Bundle): JSONObject {
        val name = request.getString("service_name") ?: return notSupported()
        val http = HttpRequest(appContext, baseUrl() + "/smf/2.0/services/" + name)
        http.setMethod("GET")
        http.addHeader("x-spr-date", HttpRequest.getDateFormat().format(Date()))
        http.addParameter("force", request.getBoolean("force").toString())
        authorize(http, request)
        return send(http)
    }

    private fun authorize(http: HttpRequest, request: Bundle) {
        OAuthTokenImpl.fromJsonString(appContext, request.getString(SmfContract.Requests.EXTRA_OAUTH_TOKEN))?.let {
            http.addHeader("Authorization", OAuthClient.createOAuthHeader(it, http))
        }
    }

    private fun remote(request: Bundle): JSONObject {
        var endpoint = request.getString(SmfContract.Requests.EXTRA_API_ENDPOINT) ?: return notSupported()
        val parameters = request.keySet().filter { !it.startsWith("smf_") }
        parameters.forEach { key -> request.get(key)?.let { endpoint = endpoint.replace("{$key}", it.toString()) } }
        val path = if (endpoint.startsWith("/quv") || endpoint.startsWith("/qvu")) endpoint
            else Preferences.get(appContext).quvPath + endpoint
        val method = request.getInt(SmfContract.Requests.EXTRA_REQUEST_METHOD)
        val http = HttpRequest(appContext, Preferences.get(appContext).serverUrl + path)
        http.setMethod(arrayOf("GET", "POST", "PUT", "DELETE").getOrElse(method) { "GET" })
        http.addHeader("x-spr-date", HttpRequest.getDateFormat().format(Date()))
        if (method == SmfContract.Requests.REQUEST_METHOD_INSERT || method == SmfContract.Requests.REQUEST_METHOD_MODIFY) {
            val body = JSONObject()
            parameters.forEach { body.put(it, JSONObject.wrap(request.get(it))) }
            http.addHeader("Content-Type", "application/json")
            http.setBody(body.toString())
        } else {
            parameters.forEach { request.get(it)?.let { value -> http.addParameter(it, value.toString()) } }
        }
        authorize(http, request)
        return send(http)
    }

    /** The server's JSON answer, errors included; no answer or one that is not JSON is an HTTP error. */
    private fun send(http: HttpRequest): JSONObject {
        val response = http.execute()
        val body = response?.body
        if (!body.isNullOrEmpty()) {
            try {
                return JSONObject(body)
            } catch (ignored: JSONException) {
            }
        }
        return error(ErrorResponse.Error.CODE_HTTP, "http_error ${response?.statusCode ?: -1}")
    }

    private fun error(code: Int, message: String): JSONObject =
        JSONObject(ErrorResponse().addError(code, message).toString())

    companion object {
        @Volatile
        private var instance: ServiceHandler? = null

        @JvmStatic
        fun get(context: Context): ServiceHandler = instance ?: synchronized(this) {
            instance ?: ServiceHandler(context, HandlerThread("SmfServiceHandler").apply { start() })
                .also { instance = it }
        }
    }
}
