package com.evdaro.ms.smf

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException
import org.json.JSONObject

/**
 * This is the main point of entry for invoking SMF APIs.
 *
 * Use the [get] method to obtain an instance of this interface and invoke any of the available APIs.
 *
 */

interface SprintServices {

    /**
     * Provides a reference object required to invoke the [request], [privilegedRequest], and [local] methods.
     * [SprintServices]
     */
    companion object {
        /**
         * A channel value which indicates the request originated from a dealer
         */
        const val CHANNEL_DEALER = "DLR"
        /**
         * A channel value which indicates the request originated from telesales
         */
        const val CHANNEL_TELESALES = "TS"
        /**
         * A channel value which indicates the request originated from the retail channel
         */
        const val CHANNEL_RETAIL = "RTL"
        /**
         * A channel value which indicates the request originated from the national retail channel
         */
        const val CHANNEL_NATIONAL_RETAIL = "NR"
        /**
         * A channel value which indicates the request originated from the business channel
         */
        const val CHANNEL_BUSINESS = "BUS"
        /**
         * A channel value which indicates the request originated from the indirect business channel
         */
        const val CHANNEL_BUSINESS_INDIRECT = "BUSI"
        /**
         * A channel value which indicates the request originated from the care channel
         */
        const val CHANNEL_CARE = "CARE"
        /**
         * A channel value which indicates the request originated from the web channel
         */
        const val CHANNEL_WEB = "WEB"

        /**
         * A brand value which indicates the request belongs to brand BST of the corresponding business channel
         */
        const val BRAND_BOOST = "BST"
        /**
         * A brand value which indicates the request belongs to brand SPR of the corresponding business channel
         */
        const val BRAND_SPRINT = "SPR"
        /**
         * A brand value which indicates the request belongs to brand VMU of the corresponding business channel
         */
        const val BRAND_VMU = "VMU"
        /**
         * A brand value which indicates the request belongs to brand ASW of the corresponding business channel
         */
        const val BRAND_ASSURANCE = "ASW"
        /**
         * A brand value which indicates the request belongs to brand SPP of the corresponding business channel
         */
        const val BRAND_SPRINT_PREPAID = "SPP"

        /**
         * Identifier for identifying an empty list of permissions
         */
        const val ACTIVITY_PERMISSIONS_MISSING_PARAMETERS = 101
        /**
         * Identifier for identifying the permissions were already granted
         */
        const val ACTIVITY_PERMISSIONS_ALREADY_GRANTED = 102
        /**
         * Identifier for identifying the request was successful
         */
        const val ACTIVITY_PERMISSIONS_SUCCESS = 100

        /** Parameter for retrieving permissions from the [android.content.Intent]  */
        const val EXTRA_PERMISSION_RESULTS = "smf_permission_results"

        /**
         * This is the entry point to the SMF API
         * @param context - Application context
         * @return an instance of [SprintServices] to be used to invoke SMF APIs
         */
        @JvmStatic
        operator fun get(context: Context): SprintServices {
            if (SprintServicesImpl.sInstance != null) {
                return SprintServicesImpl.sInstance!!
            }
            synchronized(this) {
                if (SprintServicesImpl.sInstance == null) {
                    val appContext = context.applicationContext
                    SprintServicesImpl.sInstance = SprintServicesImpl(appContext)
                }
                return SprintServicesImpl.sInstance!!
            }
        }
    }

    /**
     *
     * Retrieves the API level supported by the current SMF client.
     *
     * @return The API level
     */
    val clientApiLevel: Int

    /**
     *
     * Make a request to the CUV, QUV and QVU APIs.
     *
     *
     * Make sure the parameters match the parameters of the API.
     *
     * @param token The OAuth Token that identifies the customer.
     * @param requestType The request method.
     * @param apiEndpoint API Endpoint
     * @param parameters The parameters to send to SMF for this request.
     * @return A JSONObject representing the response from the server. Can be null.
     * @throws RecoverableAuthException Thrown if SMF or the server was unable to authenticate the Token. Most likely, this
     * means the consumer needs to re-authenticate the customer and use the updated token.
     * @throws UnrecoverableAuthException Thrown if SMF or the server was unable to authenticate the Token. The consumer
     * should not try to re-authenticate with this Token.
     * @throws MissingParameterException Thrown if the server didn't receive all the required paramaters or some are
     * invalid.
     * @throws GenericErrorException Thrown by SMF if the server responds with one of the HTTP status codes we don't
     * recognize.
     */
    @Throws(IOException::class)
    fun request(token: OAuthToken, requestType: Int, apiEndpoint: String,
                parameters: Bundle?): JSONObject?

    /**
     * Make a request to the CUV, QUV, and QVU APIs on behalf of a trusted application. The uid of that application
     * is passed in the parameters.
     *
     *
     * Make sure the parameters match the parameters of the API.
     *
     * @param token The OAuth Token that identifies the customer.
     * @param requestType The request method.
     * @param apiEndpoint API Endpoint
     * @param parameters The parameters to send to SMF for this request.
     * @return A JSONObject representing the response from the server. Can be null.
     * @throws RecoverableAuthException Thrown if SMF or the server was unable to authenticate the Token. Most likely, this
     * means the consumer needs to re-authenticate the customer and use the updated token.
     * @throws UnrecoverableAuthException Thrown if SMF or the server was unable to authenticate the Token. The consumer
     * should not try to re-authenticate with this Token.
     * @throws MissingParameterException Thrown if the server didn't receive all the required paramaters or some are
     * invalid.
     * @throws GenericErrorException Thrown by SMF if the server responds with one of the HTTP status codes we don't
     * recognize.
     */
    @Throws(IOException::class)
    fun privilegedRequest(token: OAuthToken, requestType: Int, apiEndpoint: String,
                          parameters: Bundle?): JSONObject?

    /**
     * Request the specified permissions for the SMF client by starting its permission
     * [android.app.Activity] with a startable [android.content.Intent].
     *
     * @param launchPoint From what context will the request be launched from?
     * @param permissions To request.
     * @param requestCode Application code to identify the result.
     * @return true if the permission activity was started. Otherwise false.
     */
    fun requestPermissions(launchPoint: Activity, permissions: ArrayList<String>, requestCode: Int): Boolean

    /**
     * Make a local only SMF request.
     *
     * @param transactionId transaction ID
     * @param parameters parameters for the transaction ID
     * @return The result of the requested transaction ID.
     * @throws MissingParameterException Thrown if SMF didn't receive all the required paramaters or some are
     * invalid.
     * @throws GenericErrorException Thrown by SMF if base failures occur.
     */
    fun local(transactionId: Int, parameters: Bundle?): JSONObject?
}
