package com.evdaro.ms.smf

import android.content.Context
import android.os.Bundle

import com.evdaro.ms.smf.oauth.OAuthToken

import org.json.JSONException
import org.json.JSONObject

/**
 * Helper used for validating service requests.
 */
internal class DegHelper private constructor(context: Context) : BaseHelper(context.applicationContext) {

    companion object {
        /**
         * Singleton object reference.
         */
        @Volatile
        private var instance: DegHelper? = null

        /**
         * Get the DEG helper instance.
         * @param context The calling context.
         */
        operator fun get(context: Context): DegHelper {
            // The volatile read skips the lock once the instance is set. The second check inside
            // the lock stops two threads from each creating one.
            return this.instance
                    ?: synchronized(this) {
                return this.instance ?: DegHelper(context).also { this.instance = it }
            }
        }
    }

    /**
     * Request qualification for a service.
     * @param serviceName The service name.
     * @param force Whether to bypass cache and force a new request.
     */
    fun requestService(token: OAuthToken?, serviceName: String, force: Boolean): JSONObject? {
        val extras = Bundle()
        with(extras) {
            putString("service_name", serviceName)
            putBoolean("force", force)
        }
        // Service requests are sent with transaction ID 1.
        return sendMessage(token, 1, extras)
    }

    /**
     * VoWiFi Status:
     * Available : 0
     * Not Qualified : 2
     */
    fun getVoWiFiStatus(token: OAuthToken?, force: Boolean): Int {
        val response = requestService(token, "VoWiFi", force)
        // default to error status
        var status = ServicesHelper.STATUS_VOWIFI_UNKNOWN
        response?.let {
            // check for error response
            if (SmfContract.Responses.ErrorResponse.isErrorResponse(it)) {
                // Only the first error's code decides; an empty error list or an unknown code
                // gives -3.
                status = when (SmfContract.Responses.ErrorResponse.fromJsonObject(it)?.errors?.getOrNull(0)?.code) {
                    SmfContract.Responses.ErrorResponse.Error.CODE_FORBIDDEN -> ServicesHelper.STATUS_VOWIFI_CLIENT_FORBIDDEN
                    SmfContract.Responses.ErrorResponse.Error.CODE_TOKEN_INVALID -> ServicesHelper.STATUS_VOWIFI_TOKEN_INVALID
                    SmfContract.Responses.ErrorResponse.Error.CODE_NOT_SUPPORTED -> ServicesHelper.STATUS_VOWIFI_INCOMPATIBLE
                    else -> ServicesHelper.STATUS_VOWIFI_UNKNOWN
                }
            } else {
                // parse response
                try {
                    // All three fields are read before any check. A missing AddrStatus therefore
                    // yields -3 even when Status alone would give 2.
                    val vowifiObj = it.getJSONObject("VoWiFi")
                    val statusNumber = vowifiObj.getInt("Status")
                    val addrStatusNumber = vowifiObj.getInt("AddrStatus")
                    val tcStatusNumber = vowifiObj.getInt("TC_Status")
                    // check service statuses
                    if (statusNumber != 0)
                        status = ServicesHelper.STATUS_VOWIFI_INCOMPATIBLE
                    else
                    // check address statuses
                        status = if (addrStatusNumber == 1 && tcStatusNumber == 1)
                            ServicesHelper.STATUS_VOWIFI_ENABLED
                        else
                            ServicesHelper.STATUS_VOWIFI_NEEDS_ATTENTION
                } catch (e: JSONException) {
                }
            }
        }

        return status
    }

    /**
     * Send the service message.
     * @param transactionId The transaction ID.
     * @param extras The additional request data.
     */
    private fun sendMessage(token: OAuthToken?, transactionId: Int, extras: Bundle?): JSONObject? {
        // The token is sent as JSON and left out when null. Extras are merged after the
        // transaction ID, so an extra under the same key replaces it.
        val message = mConnector.obtainMessage(2)
        val data = Bundle()
        data.putInt("smf_transaction_id", transactionId)
        token?.let {
            data.putString("smf_oauth_token", it.toJsonString())
        }
        extras?.let {
            if (!it.isEmpty) {
                data.putAll(it)
            }
        }
        message.data = data
        return mConnector.sendRequest(message)
    }
}
