/*
 * Implements the SMF entry interface on top of BaseHelper's connector, preferences and cache.
 * request and privilegedRequest each pass a gate (whitelisted device, trusted uid) and then share
 * executeRequest, which checks lockout, adjusts the endpoint for old clients, looks up
 * ResponseCache, sends a category 3 message, and then reads the removed "meta" block to store
 * cache expiry and rate-limit settings in preferences. local sends category 0 messages keyed by a
 * transaction ID and also serves clientApiLevel for clients whose manifest carries no version. The
 * single instance lives in the companion's volatile sInstance, created by SprintServices.get.
 */
package com.evdaro.ms.smf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.device.isWhiteListedDevice
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.ResponseErrorHandler
import com.evdaro.ms.smf.internal.util.Logger
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.internal.util.RateLimiter
import com.evdaro.ms.smf.internal.util.ResponseCache
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * The implementation of the SprintServices interface. Implementation of the [SprintServices] singleton.
 * Reference is maintained and param is only used if there is no reference.
 */
internal class SprintServicesImpl(c: Context) : BaseHelper(c.applicationContext), SprintServices {

    /**
     * Worked out again on every read. It tries the SMF package's manifest metadata first, then a
     * local query, and returns -1 when the level stays unknown. When no SMF package name is found,
     * it returns 17.
     */
    override val clientApiLevel: Int
        get() {
            val smfPackage = SmfPackageChecker.getSmfPackageName(mConnector.context)
            if (!smfPackage.isNullOrEmpty()) {
                try {
                    val ai = mConnector.context.packageManager.getApplicationInfo(
                        smfPackage, PackageManager.GET_META_DATA)
                    val bundle = ai.metaData
                    // The containsKey check means the -1 default applies only when the key exists
                    // but getInt cannot read it as an int.
                    if (bundle != null && bundle.containsKey("com.evdaro.ms.smf.sdk_version")) {
                        return bundle.getInt("com.evdaro.ms.smf.sdk_version", -1)
                    }
                } catch (e: Exception) {
                    // A lookup failure is only logged, and control falls through to the local
                    // query.
                    Logger.error(TAG, e)
                }

                //For older versions, ask the client for its API level
                var json: JSONObject? = null
                try {
                    // Only these four exception types are absorbed; any other exception thrown by
                    // local reaches the caller of clientApiLevel.
                    json = local(101, null)
                } catch (e: RecoverableAuthException) {
                    // The level stays unknown
                } catch (e: GenericErrorException) {
                    // The level stays unknown
                } catch (e: UnrecoverableAuthException) {
                    // The level stays unknown
                } catch (e: MissingParameterException) {
                    // The level stays unknown
                }
                if (json == null) {
                    return -1
                }
                if (ErrorResponse.isErrorResponse(json)) {
                    val error = ErrorResponse.fromJsonObject(json)?.errors
                    // An error whose first entry is CODE_NOT_SUPPORTED maps to level 1; any other
                    // error response maps to -1.
                    if (error != null && error.isNotEmpty() && error[0].code == ErrorResponse.Error.CODE_NOT_SUPPORTED) {
                        return 1
                    }
                    return -1
                }
                return try {
                    // A success response must carry an integer api_level; if it is missing or not
                    // an integer, the result is -1.
                    json.getInt("api_level")
                } catch (e: JSONException) {
                    Logger.error(TAG, e)
                    -1
                }
            }
            return 17
        }

    override fun requestPermissions(
        launchPoint: Activity,
        permissions: ArrayList<String>,
        requestCode: Int
    ): Boolean {
        // Returns false, and starts nothing, for an empty list or for platform versions below M.
        return if (permissions.isEmpty()) {
            false
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            var smfPackage = SmfPackageChecker.getSmfPackageName(launchPoint) ?: ""
            if (smfPackage.isEmpty()) {
                // Without an SMF package, permissions are checked against and sent to the caller's
                // own package.
                smfPackage = launchPoint.packageName
            }
            var nonSystemMode = true
            // Stops at the first permission not granted to the target package. If every permission
            // is already granted, no activity starts and false is returned.
            for (permission in permissions) {
                if (launchPoint.packageManager.checkPermission(permission, smfPackage) != PackageManager.PERMISSION_GRANTED) {
                    nonSystemMode = false
                    break
                }
            }
            if (nonSystemMode) {
                false
            } else {
                // The intent is bound to the target package, so only that package can handle the
                // action; the caller gets the result through requestCode.
                val intent = Intent(REQUEST_PERMISSIONS_ACTION)
                intent.setPackage(smfPackage)
                intent.putStringArrayListExtra("smf_permission_list", permissions)
                try {
                    launchPoint.startActivityForResult(intent, requestCode)
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returns false when no activity in the package handles the action.
                    false
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun request(
        token: OAuthToken, requestType: Int,
        apiEndpoint: String, parameters: Bundle?
    ): JSONObject? {
        // A device that fails the whitelist check gets null rather than an exception.
        return if (!isWhiteListedDevice(appContext, token)) null
        else executeRequest(token, requestType, apiEndpoint, parameters)
    }

    @Throws(IOException::class)
    override fun privilegedRequest(
        token: OAuthToken, requestType: Int,
        apiEndpoint: String, parameters: Bundle?
    ): JSONObject? {
        if (parameters == null) return null
        // getInt yields 0 when smf_uid is absent. Removing the key from the caller's own Bundle
        // before forwarding keeps the uid out of both the cache key and the sent data.
        val uid = parameters.getInt("smf_uid")
        parameters.remove("smf_uid")
        return if (!SmfPackageChecker.isTrustedUid(appContext, uid)) null
        else executeRequest(token, requestType, apiEndpoint, parameters)
    }

    @Throws(IOException::class)
    private fun executeRequest(
        token: OAuthToken, requestType: Int,
        apiEndpoint: String, parameters: Bundle?
    ): JSONObject? {
        // Runs before the cache lookup, so the stored lockout state is checked even when a cached
        // response exists.
        ResponseErrorHandler.checkLockout(preferences)

        var endpoint = apiEndpoint
        // Reading clientApiLevel may itself send a local request, which adds a round trip for
        // clients without manifest metadata.
        val callingApiLevel = clientApiLevel

        // Before we start handling cached responses, we need to support the older clients that use
        // full endpoint addresses without /quv appended to them.
        if (callingApiLevel < 9) {
            if (endpoint.startsWith("/quv") || endpoint.startsWith("/qvu")) {
                // Do nothing ...
            } else {
                // For example, level 8 with "/account" becomes "/quv/account", while "/qvu/x"
                // stays as it is.
                endpoint = "/quv$endpoint"
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            val reqImei = parameters?.getBoolean("smf_use_imei_req") ?: false
            val excImei = parameters?.getBoolean("smf_use_imei") ?: false
            val imeiUsed = endpoint.contains("{deviceId}")
            // Either flag, or a {deviceId} placeholder in the endpoint, requires the framework
            // client; a non-SUCCESS code becomes the error code of the thrown ClientException.
            if (reqImei || excImei || imeiUsed) {
                val deviceResult = FrameworkClient.isClientAvailable(appContext)
                if (deviceResult != FrameworkClient.SUCCESS) {
                    throw ClientException(ErrorResponse().addError(
                        deviceResult,
                        "client_error"
                    ))
                }
            }
        }

        // Construct a cache key with all of the request parameters.
        val cacheKeyParts = StringBuilder("cache_").append(endpoint.replace("/".toRegex(), "")).append(callingApiLevel)
            .append(token.toJsonString().hashCode())
        // Only parameter values are appended, not keys, in keySet order. With endpoint "/quv/a",
        // level 12 and values "x" and "1", the key is "cache_quva12" followed by the token hash,
        // then "x1".
        if (parameters != null) {
            for (key in parameters.keySet()) {
                cacheKeyParts.append(parameters.get(key))
            }
        }

        val cacheKey = cacheKeyParts.toString()

        //Check to see if we already have a stored response
        val cachedResponse = ResponseCache.getCachedResponse(cacheKey, preferences)
        if (cachedResponse != null) {
            // A cache hit returns before rate limiting and before any message is sent.
            return cachedResponse
        }

        var rateBucket = ""
        if (preferences.isRateLimitingEnabled) {
            // A rate bucket is taken only while rate limiting is on, and it is sent only when the
            // level is above 11.
            rateBucket = RateLimiter.tryAcquire(appContext).toString()
        }

        // Message category of remote requests
        val request = mConnector.obtainMessage(3)
        val data = Bundle()
        data.putString("smf_oauth_token", token.toJsonString())
        data.putInt("smf_request_method", requestType)
        data.putString("smf_api_endpoint", endpoint)

        var appVersionName = ""
        // Version fields go only to clients above level 11. appVersionName stays empty if the
        // package lookup fails.
        if (callingApiLevel > 11) {
            try {
                val name = appContext?.packageName
                val packageInfo = appContext!!.packageManager.getPackageInfo(name!!, 0)
                appVersionName = packageInfo.versionName
            } catch (e: Exception) {
                //Do nothing
            }

            data.putString("smf_sdk_version_name", "6.5.0")
            data.putString("smf_calling_app_version_name", appVersionName)
            if (rateBucket.isNotEmpty()) {
                data.putString("smf_bucket_value", rateBucket)
            }
        }

        if (parameters != null && !parameters.isEmpty) {
            // putAll runs after the fixed fields, so a caller parameter that uses the same key,
            // such as smf_api_endpoint, replaces the fixed value.
            data.putAll(parameters)
        }

        request.data = data

        // A null reply returns null, with no error checks and no caching.
        val json = mConnector.sendRequest(request) ?: return null

        // Lockout handling comes before checkErrorResponse, so the lockout state is recorded
        // before any error is raised.
        ResponseErrorHandler.handleLockoutError(json, preferences)
        ResponseErrorHandler.checkErrorResponse(json)

        if (json.length() == 0) {
            // An empty object is returned as is, without reading any meta.
            return json
        }

        // Removing meta means neither the cached copy nor the returned object contains it.
        val meta = json.remove("meta") as JSONObject?

        var needsPreferenceUpdate = false

        if (meta != null) {
            if (meta.optInt("ttl") > 0) {
                val ttl = meta.optInt("ttl")
                if (ttl > 0 && json != null) {
                    // ttl is in minutes: a ttl of 5 gives an expiry of now plus 5 * 1000 * 60 =
                    // 300,000 ms.
                    val expiration = Date(System.currentTimeMillis() + ttl * 1000L * 60)
                    preferences.setCachedResponse(cacheKey, expiration, json)
                } else {
                    preferences.setCachedResponse(cacheKey, null, null)
                }
            }

            // A rate object turns rate limiting on and stores its settings. If it is absent while
            // limiting is on, limiting is turned off and the stored settings are cleared. A reply
            // with no meta leaves both unchanged.
            if (meta.optJSONObject("rate") != null) {
                if (!preferences.isRateLimitingEnabled) {
                    preferences.setRateLimiting(true)
                }
                RateLimiter.storeConfig(appContext!!, meta.optJSONObject("rate"))
            } else if (preferences.isRateLimitingEnabled) {
                preferences.setRateLimiting(false)
                needsPreferenceUpdate = true
            }

            if (needsPreferenceUpdate) {
                RateLimiter.storeConfig(appContext!!, null)
            }
        }

        return json
    }

    override fun local(transactionId: Int, parameters: Bundle?): JSONObject? {
        // Unlike executeRequest, this check runs on API 29 and above for every local call, not
        // only when a flag is set.
        if (Build.VERSION.SDK_INT >= 29) {
            val deviceResult = FrameworkClient.isClientAvailable(appContext)
            if (deviceResult != FrameworkClient.SUCCESS) {
                throw ClientException(ErrorResponse().addError(
                    deviceResult, "client_error"))
            }
        }

        ResponseErrorHandler.checkLockout(preferences)

        // Message category of local requests
        val request = mConnector.obtainMessage(0)
        val data = Bundle()
        data.putInt("smf_transaction_id", transactionId)
        // Caller parameters are added after smf_transaction_id, so a parameter with that key
        // replaces it. Local replies are neither cached nor scanned for meta.
        if (parameters != null && !parameters.isEmpty) {
            data.putAll(parameters)
        }
        request.data = data

        val json = mConnector.sendRequest(request) ?: return null

        ResponseErrorHandler.handleLockoutError(json, preferences)
        ResponseErrorHandler.checkErrorResponse(json)

        return json
    }

    /**
     * sInstance is volatile, so the double-checked locking in SprintServices.get sees a fully
     * built instance.
     */
    companion object {
        private const val REQUEST_PERMISSIONS_ACTION = "com.evdaro.ms.smf.action.REQUEST_PERMISSIONS"
        private val TAG = "SMF_" + SprintServicesImpl::class.java.simpleName

        // Implementation of the SprintServices singleton.
        @Volatile
        internal var sInstance: SprintServicesImpl? = null
    }

    /**
     * Both values come from the application context, so the singleton keeps no reference to an
     * Activity.
     */
    private val preferences = PublicPreferences.get(c.applicationContext)
    private val appContext = c.applicationContext

}
