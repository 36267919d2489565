package com.evdaro.ms.smf.subscriber

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException
import org.json.JSONObject

/**
 * Only the application context is passed on, so an Activity given to get is not kept alive by the
 * singleton.
 */
internal class SubscriberContentManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext), SubscriberContentManager {

    /**
     * Gets a token from the credentials and calls the token overload. On RecoverableAuthException
     * the token is refreshed and the call is retried once. A second RecoverableAuthException,
     * including one from refreshToken, yields null. A null token from retrieveToken or
     * refreshToken also yields null, while IOException propagates.
     */
    @Throws(IOException::class)
    override fun cancelSubscription(clientId: String, clientSecret: String, mso: String, productId: String): String? {
        try {
            val token = this.retrieveToken(clientId, clientSecret)
            try {
                // The return inside let leaves the whole function, so the refresh path runs only
                // when this call throws RecoverableAuthException.
                token?.let { return cancelSubscription(it, mso, productId) } ?: return null
            } catch (ignored: RecoverableAuthException) { /* retry below with a refreshed token */ }

            return token?.let { this.refreshToken(it) }?.let { cancelSubscription(it, mso, productId) }
        } catch (ignored: RecoverableAuthException) {
            // authentication could not be recovered
        }

        return null
    }

    @Throws(IOException::class)
    override fun cancelSubscription(token: OAuthToken, mso : String, productId : String): String? {
        val request = Bundle()
        request.putString(MSO_KEY, mso)
        request.putString(PRODUCT_ID_KEY, productId)
        // The client API level picks the request flag. Level 3 or higher sets smf_use_cdma_mdn_req
        // and level 2 sets smf_use_cdma_mdn. Below 2 it fails with invalid_client before any
        // request is sent.
        val level = this.sprintServices.clientApiLevel
        if (level >= 3) {
            request.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (level >= 2) {
            request.putBoolean("smf_use_cdma_mdn", true)
        } else {
            throw GenericErrorException(
                SmfContract.Responses.ErrorResponse()
                    .addError(1, "invalid_client")
            )
        }
        // Level 4 and above sends version 1; levels 2 and 3 send version 2.
        val version = if (level >= 4) 1 else 2
        val response = this.sprintServices.request(
            token,
            version,
            "/smf/2.0/subscribers/content/subscriptions/remove",
            request
        )
        // A null response or a missing or JSON null "data" entry gives null. Any other "data"
        // value that is not a JSONObject makes the cast throw.
        val data = response?.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject? ?: return null
        // optString gives an empty string when expirationDate is absent, so a non-null result may
        // still be empty.
        return data.optString("expirationDate")
    }

    /**
     * Same retrieve, then refresh-and-retry-once flow as cancelSubscription.
     */
    @Throws(IOException::class)
    override fun getPriceQuote(clientId : String, clientSecret : String, mso : String, productId : String, retrievalToken : String?): PriceQuote? {
        try {
            val token = this.retrieveToken(clientId, clientSecret)
            try {
                token?.let { return getPriceQuote(it, mso, productId, retrievalToken) }
                    ?: return null
            } catch (ignored: RecoverableAuthException) { /* retry below with a refreshed token */ }

            return token?.let { this.refreshToken(it) }?.let { getPriceQuote(it, mso, productId, retrievalToken) }
        } catch (ignored: RecoverableAuthException) {
            // authentication could not be recovered
        }

        return null
    }


    @Throws(IOException::class)
    override fun getPriceQuote(token: OAuthToken, mso : String, productId : String, retrievalToken : String?): PriceQuote? {
        val request = Bundle()
        request.putString(MSO_KEY, mso)
        request.putString(PRODUCT_ID_KEY, productId)
        request.putString(RETRIEVAL_TOKEN_KEY, retrievalToken)
        // Same level gating as cancelSubscription.
        val level = this.sprintServices.clientApiLevel
        if (level >= 3) {
            request.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (level >= 2) {
            request.putBoolean("smf_use_cdma_mdn", true)
        } else {
            throw GenericErrorException(
                SmfContract.Responses.ErrorResponse()
                    .addError(1, "invalid_client")
            )
        }
        // Pricing always passes version 0, unlike the other calls, which choose the version by
        // level.
        val response = this.sprintServices
            .request(token, 0, "/smf/2.0/subscribers/content/pricing", request)
        val data = response?.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject? ?: return null

        return PriceQuoteImpl.fromJsonObject(data)
    }

    /**
     * Purchase - initiated by a developer client
     *
     *
     * <p class="note">This method must be called on a separate thread.
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param info a [PurchaseRequest] object.
     *
     * @return a [PurchaseInfo] object.
     */
    @Throws(IOException::class)
    override fun purchase(clientId : String, clientSecret : String, mso : String, info : PurchaseRequest): PurchaseInfo? {
        // Same retrieve, then refresh-and-retry-once flow as cancelSubscription.
        try {
            val token = this.retrieveToken(clientId, clientSecret)
            try {
                token?.let { return purchase(it, mso, info) } ?: return null
            } catch (ignored: RecoverableAuthException) { /* retry below with a refreshed token */ }

            return token?.let { this.refreshToken(it) }?.let { purchase(it, mso, info) }
        } catch (ignored: RecoverableAuthException) {
            // authentication could not be recovered
        }

        return null
    }


    @Throws(IOException::class)
    override fun purchase(token: OAuthToken, mso : String, info : PurchaseRequest): PurchaseInfo? {
        val request = Bundle()
        request.putString(MSO_KEY, mso)
        request.putString(PRODUCT_ID_KEY, info.productId)
        request.putString(LICENSE_ID_KEY, info.licenseId)
        request.putString(PURCHASE_URL_KEY, info.purchaseUrl)
        request.putString(TOS_ACCEPT_TIMESTAMP_KEY, info.tosAcceptTimestamp)
        request.putString(USER_AGENT_KEY, info.userAgent)
        request.putString(USER_IP_KEY, info.userIp)
        request.putString(ONE_TIME_PASSCODE_KEY, info.oneTimePasscode)
        request.putString(AUTH_FIELD_ONE_KEY, info.authField1)
        request.putString(AUTH_FIELD_TWO_KEY, info.authField2)
        // Same level gating and version choice as cancelSubscription.
        val level = this.sprintServices.clientApiLevel
        if (level >= 3) {
            request.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (level >= 2) {
            request.putBoolean("smf_use_cdma_mdn", true)
        } else {
            throw GenericErrorException(
                SmfContract.Responses.ErrorResponse()
                    .addError(1, "invalid_client")
            )
        }
        val version = if (level >= 4) 1 else 2
        val response = this.sprintServices.request(
            token,
            version,
            "/smf/2.0/subscribers/content/purchase",
            request
        )
        val data = response?.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject? ?: return null

        return PurchaseInfoImpl.fromJsonObject(data)
    }

    /**
     * Refund - initiated by a developer client
     *
     *
     * <p class="note">This method must be called on a separate thread.
     *
     * @param clientId the developer's client ID.
     * @param clientSecret the developer's client secret.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param refundCode reason code for refund.
     * @param refundDesc reason description.
     *
     * @return a [RefundInfo] object.
     */
    @Throws(IOException::class)
    override fun refund(clientId : String, clientSecret : String, mso : String, productId : String, refundCode : String, refundDesc : String): RefundInfo? {
        // Same retrieve, then refresh-and-retry-once flow as cancelSubscription.
        try {
            val token = this.retrieveToken(clientId, clientSecret)
            try {
                token?.let { return refund(it, mso, productId, refundCode, refundDesc) }
                    ?: return null
            } catch (ignored: RecoverableAuthException) { /* retry below with a refreshed token */ }

            return token?.let { this.refreshToken(it) }?.let { refund(it, mso, productId, refundCode, refundDesc) }
        } catch (ignored: RecoverableAuthException) {
            // authentication could not be recovered
        }

        return null
    }

    /**
     * Refund - initiated by a developer client
     *
     *
     * <p class="note">This method must be called on a separate thread.
     *
     * @param token an OAuth token retrieved using the developer's credentials.
     * @param mso the MSO (multi-system operator) code, a.k.a. the carrier's code, that identifies services and pricing specific to that carrier.
     * @param productId the identifier for the product to be purchased.
     * @param refundCode reason code for refund.
     * @param refundDesc reason description.
     *
     * @return a [RefundInfo] object.
     */
    @Throws(IOException::class)
    override fun refund(token: OAuthToken, mso : String, productId : String, refundCode : String, refundDesc : String): RefundInfo? {
        val request = Bundle()
        request.putString(MSO_KEY, mso)
        request.putString(PRODUCT_ID_KEY, productId)
        request.putString(REFUND_CODE_KEY, refundCode)
        request.putString(REFUND_DESC_KEY, refundDesc)
        // Same level gating and version choice as cancelSubscription.
        val level = this.sprintServices.clientApiLevel
        if (level >= 3) {
            request.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (level >= 2) {
            request.putBoolean("smf_use_cdma_mdn", true)
        } else {
            throw GenericErrorException(
                SmfContract.Responses.ErrorResponse()
                    .addError(1, "invalid_client")
            )
        }
        val version = if (level >= 4) 1 else 2
        val response = this.sprintServices.request(
            token,
            version,
            "/smf/2.0/subscribers/content/refund",
            request
        )
        val data = response?.remove("data")?.takeIf { it != JSONObject.NULL } as JSONObject? ?: return null

        return RefundInfoImpl.fromJsonObject(data)
    }

    companion object {

        private val AUTH_FIELD_ONE_KEY = "auth_field_one"
        private val AUTH_FIELD_TWO_KEY = "auth_field_two"
        private val LICENSE_ID_KEY = "license_id"
        private val MSO_KEY = "mso"
        private val ONE_TIME_PASSCODE_KEY = "one_time_passcode"
        private val PRODUCT_ID_KEY = "product_id"
        private val PURCHASE_URL_KEY = "purchase_url"
        private val REFUND_CODE_KEY = "refund_code"
        private val REFUND_DESC_KEY = "refund_desc"
        private val RETRIEVAL_TOKEN_KEY = "retrieval_token"
        private val TOS_ACCEPT_TIMESTAMP_KEY = "tos_accept_timestamp"
        private val USER_AGENT_KEY = "user_agent"
        private val USER_IP_KEY = "user_ip"

        

        @Volatile
        private var sInstance: SubscriberContentManagerImpl? = null

        /**
         * get the [SubscriberContentManagerImpl] singleton
         *
         * @return The singleton `SubscriberContentManagerImpl` instance
         */
        fun get(context: Context): SubscriberContentManagerImpl {

            // this form of singleton requires a local variable and volatile to prevent subtle race condition.
            val local = sInstance
            // Fast path without locking once the instance exists.
            if (local != null) {
                return local
            }

            // Checks again under the lock, so two threads that both pass the fast path create only
            // one instance.
            return synchronized(this) {
                sInstance ?: SubscriberContentManagerImpl(context.applicationContext).also { sInstance = it }
            }
        }
    }

    /**
     * Set once at construction from the application context; every request in this class goes
     * through it.
     */
    private val sprintServices = SprintServices.get(context.applicationContext)
}
