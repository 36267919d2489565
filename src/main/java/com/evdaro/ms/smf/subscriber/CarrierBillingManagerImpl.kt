/*
 * Sends carrier billing requests (eligibility checks, purchases and refunds) through
 * SprintServices, using one shared instance per process. Each operation has two forms: the
 * client-credentials form gets a token with retrieveToken, calls the token form, and after a
 * RecoverableAuthException retries once with a token from refreshToken. The token form flattens
 * the request into a Bundle of string fields, adds a flag chosen by the client API level, and
 * posts it to a fixed path. The "data" object of the response is parsed by the matching Impl
 * class; when there is no usable data, the result is null.
 */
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
 * The constructor is private, so instances come only from the companion get().
 */
internal class CarrierBillingManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext), CarrierBillingManager {

    /**
     * Taken once, from the application context, at construction; it supplies the client API level
     * and performs every request.
     */
    private val sprintServices: SprintServices

    init {
        sprintServices = SprintServices.get(context.applicationContext)
    }

    @Throws(IOException::class)
    override fun verifyEligibility(clientId: String, clientSecret: String, request: EligibilityRequest): EligibilityInfo? {

        // success turns false only when retrieveToken throws; token is then still null.
        var success = true
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            success = false
        }

        if (success) {
            try {
                // A null token from retrieveToken ends the call with null and no retry. A
                // RecoverableAuthException from the request falls through to the refresh below.
                return if (token != null) verifyEligibility(token, request) else null
            } catch (e: RecoverableAuthException) {
            }

        }

        // Authentication failed: try once more with a refreshed token
        try {
            // A refresh needs the earlier token. If retrieveToken threw, token is null here, no
            // refresh happens, and the method returns null. A second RecoverableAuthException is
            // swallowed, but a plain IOException is not caught here and reaches the caller.
            val refreshToken: OAuthToken? = if (token != null) refreshToken(token) else null
            if (refreshToken != null) {
                return verifyEligibility(refreshToken, request)
            }
        } catch (e: RecoverableAuthException) {
        }

        // Reached when the token could not be obtained or refreshed, or when the retry also failed
        // authentication.
        return null
    }

    @Throws(IOException::class)
    override fun verifyEligibility(token: OAuthToken, request: EligibilityRequest): EligibilityInfo? {

        val payload = Bundle()
        payload.putString(CONSUMER_ID_KEY, request.consumerId)
        payload.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        payload.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        payload.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        payload.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        payload.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        payload.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        payload.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        payload.putString(PRODUCT_ID_KEY, request.productInfo.productId)
        payload.putString(PRODUCT_NAME_KEY, request.productInfo.productName)
        payload.putString(PRODUCT_CATEGORY_KEY, request.productInfo.productCategory)
        payload.putString(SETTLEMENT_ID_KEY, request.productInfo.settlementId)
        // Numbers are sent as Double.toString text; for example, 4.99 becomes "4.99" and 5.0
        // becomes "5.0".
        payload.putString(TRANSACTION_PRICE_KEY, request.transactionPrice.toString())
        // Optional amounts are left out of the payload when null, rather than being sent as the
        // text "null".
        if (request.taxAmount != null) {
            payload.putString(TAX_AMOUNT_KEY, request.taxAmount.toString())
        }
        if (request.totalTransactionPrice != null) {
            payload.putString(TOTAL_TRANSACTION_PRICE_KEY, request.totalTransactionPrice.toString())
        }
        // Sent as the text "true" or "false", not as a Bundle boolean.
        payload.putString(DEMO_ACCOUNT_INDICATOR_KEY, request.demoAccountIndicator.toString())
        payload.putString(CLIENT_TYPE_KEY, request.clientType)

        // Both subscription keys are added only when subscriptionInfo is set.
        if (request.subscriptionInfo != null) {
            payload.putString(SUBSCRIPTION_ID_KEY, request.subscriptionInfo?.subscriptionId)
            payload.putString(SUBSCRIPTION_DURATION_KEY, request.subscriptionInfo?.subscriptionDuration.toString())
        }

        // Client API level 3 or higher sends "smf_use_cdma_mdn_req" and level 2 sends
        // "smf_use_cdma_mdn". Lower levels throw before any network call.
        val clientApiLevel = sprintServices.clientApiLevel
        if (clientApiLevel >= 3) {
            payload.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            payload.putBoolean("smf_use_cdma_mdn", true)
        } else {
            // Error code 1 with "invalid_client" is wrapped in a GenericErrorException; it is not
            // a RecoverableAuthException catch target in the shown retry logic unless its type
            // makes it one.
            val error = SmfContract.Responses.ErrorResponse().addError(1, "invalid_client")
            throw GenericErrorException(error)
        }

        // The request version drops to 1 from level 4 upward. Level 3 gives flag
        // "smf_use_cdma_mdn_req" with version 2, level 4 gives the same flag with version 1, and
        // level 2 gives "smf_use_cdma_mdn" with version 2.
        val version = if (clientApiLevel >= 4) 1 else 2
        val json = sprintServices.request(token, version, "/smf/2.0/subscribers/billing/eligibility", payload)
        // remove() takes "data" out of the response object. A JSON null gives null; any other
        // value must be a JSONObject or the cast throws ClassCastException.
        if (json != null && json.has("data")) {
            val data = json.remove("data").takeUnless { it == JSONObject.NULL } as JSONObject?
            return if (data == null) null else EligibilityInfoImpl.fromJsonObject(data)

        }
        // A null response or one without "data" also yields null.
        return null
    }

    @Throws(IOException::class)
    override fun purchase(clientId: String, clientSecret: String, request: CarrierPurchaseRequest): CarrierPurchaseInfo? {

        // Same token, then refresh-once flow as verifyEligibility(clientId, clientSecret,
        // request), applied to purchase.
        var success = true
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            success = false
        }

        if (success) {
            try {
                return if (token != null) purchase(token, request) else null
            } catch (e: RecoverableAuthException) {
            }

        }

        // Authentication failed: try once more with a refreshed token
        try {
            val refreshToken: OAuthToken? = if (token != null) refreshToken(token) else null
            if (refreshToken != null) {
                return purchase(refreshToken, request)
            }
        } catch (e: RecoverableAuthException) {
        }

        return null
    }

    @Throws(IOException::class)
    override fun purchase(token: OAuthToken, request: CarrierPurchaseRequest): CarrierPurchaseInfo? {

        val payload = Bundle()
        payload.putString(CONSUMER_ID_KEY, request.consumerId)
        payload.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        payload.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        payload.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        payload.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        payload.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        payload.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        payload.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        payload.putString(PRODUCT_ID_KEY, request.productInfo.productId)
        payload.putString(PRODUCT_NAME_KEY, request.productInfo.productName)
        payload.putString(PRODUCT_CATEGORY_KEY, request.productInfo.productCategory)
        payload.putString(SETTLEMENT_ID_KEY, request.productInfo.settlementId)
        payload.putString(TRANSACTION_PRICE_KEY, request.transactionPrice.toString())
        if (request.taxAmount != null) {
            payload.putString(TAX_AMOUNT_KEY, request.taxAmount.toString())
        }
        if (request.totalTransactionPrice != null) {
            payload.putString(TOTAL_TRANSACTION_PRICE_KEY, request.totalTransactionPrice.toString())
        }
        payload.putString(DEMO_ACCOUNT_INDICATOR_KEY, request.demoAccountIndicator.toString())
        payload.putString(CLIENT_TYPE_KEY, request.clientType)

        // subscriptionInfo is a mutable property of CarrierPurchaseRequest, so it cannot be
        // smart-cast and the ?. calls are needed even inside this check.
        if (request.subscriptionInfo != null) {
            payload.putString(SUBSCRIPTION_ID_KEY, request.subscriptionInfo?.subscriptionId)
            payload.putString(SUBSCRIPTION_DURATION_KEY, request.subscriptionInfo?.subscriptionDuration.toString())
        }

        // Request and session ids are always sent, unlike the optional groups around them.
        payload.putString(REQUEST_ID_KEY, request.requestId)
        payload.putString(SESSION_ID_KEY, request.sessionId)
        // All seven authorisation keys are added only when purchaseAuthInfo is set.
        if (request.purchaseAuthInfo != null) {
            payload.putString(TOS_ACCEPT_TIMESTAMP_KEY, request.purchaseAuthInfo?.tosAcceptTimestamp.toString())
            payload.putString(USER_IP_KEY, request.purchaseAuthInfo?.userIp)
            payload.putString(USER_AGENT_KEY, request.purchaseAuthInfo?.userAgent)
            payload.putString(ONE_TIME_PASSCODE_KEY, request.purchaseAuthInfo?.oneTimePasscode)
            payload.putString(PURCHASE_URL_KEY, request.purchaseAuthInfo?.purchaseUrl)
            payload.putString(AUTH_FIELD_ONE_KEY, request.purchaseAuthInfo?.authField1)
            payload.putString(AUTH_FIELD_TWO_KEY, request.purchaseAuthInfo?.authField2)
        }

        // Same API-level gate and flags as verifyEligibility; below level 2, nothing is sent.
        val clientApiLevel = sprintServices.clientApiLevel
        if (clientApiLevel >= 3) {
            payload.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            payload.putBoolean("smf_use_cdma_mdn", true)
        } else {
            val error = SmfContract.Responses.ErrorResponse().addError(1, "invalid_client")
            throw GenericErrorException(error)
        }

        // The same rule as verifyEligibility: level 4 and up use version 1, and levels 2 and 3 use
        // version 2.
        val version = if (clientApiLevel >= 4) 1 else 2
        val json = sprintServices.request(token, version, "/smf/2.0/subscribers/billing/purchase", payload)
        // "data" is extracted as in verifyEligibility: JSON null gives null, and any other
        // non-object value makes the cast throw ClassCastException.
        if (json != null && json.has("data")) {
            val data = json.remove("data").takeUnless { it == JSONObject.NULL } as JSONObject?
            return if (data == null) null else CarrierPurchaseInfoImpl.fromJsonObject(data)

        }
        return null
    }

    @Throws(IOException::class)
    override fun refund(clientId: String, clientSecret: String, request: CarrierRefundRequest): CarrierRefundInfo? {

        // Same token, then refresh-once flow as the other client-credentials methods, applied to
        // refund.
        var success = true
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            success = false
        }

        if (success) {
            try {
                return if (token != null) refund(token, request) else null
            } catch (e: RecoverableAuthException) {
            }

        }

        // Authentication failed: try once more with a refreshed token
        try {
            val refreshToken: OAuthToken? = if (token != null) refreshToken(token) else null
            if (refreshToken != null) {
                return refund(refreshToken, request)
            }
        } catch (e: RecoverableAuthException) {
        }

        return null
    }

    @Throws(IOException::class)
    override fun refund(token: OAuthToken, request: CarrierRefundRequest): CarrierRefundInfo? {

        // A refund payload carries only consumer, vendor and transaction ids, with no product,
        // price or subscription fields.
        val payload = Bundle()
        payload.putString(CONSUMER_ID_KEY, request.consumerId)
        payload.putString(VENDOR_ID_KEY, request.vendorInfo.vendorId)
        payload.putString(VENDOR_NAME_KEY, request.vendorInfo.vendorName)
        payload.putString(CONTENT_PROVIDER_ID_KEY, request.vendorInfo.contentProviderId)
        payload.putString(CONTENT_PROVIDER_NAME_KEY, request.vendorInfo.contentProviderName)
        payload.putString(CONTENT_PROVIDER_URL_KEY, request.vendorInfo.contentProviderUrl)
        payload.putString(CONTENT_PROVIDER_CONTACT_KEY, request.vendorInfo.contentProviderContact)
        payload.putString(REFERRER_ID_KEY, request.vendorInfo.referrerId)
        payload.putString(TRANSACTION_ID_KEY, request.transactionId)

        // Same API-level gate, flags and version choice as the purchase and eligibility calls.
        val clientApiLevel = sprintServices.clientApiLevel
        if (clientApiLevel >= 3) {
            payload.putBoolean("smf_use_cdma_mdn_req", true)
        } else if (clientApiLevel >= 2) {
            payload.putBoolean("smf_use_cdma_mdn", true)
        } else {
            val error = SmfContract.Responses.ErrorResponse().addError(1, "invalid_client")
            throw GenericErrorException(error)
        }

        val version = if (clientApiLevel >= 4) 1 else 2
        val json = sprintServices.request(token, version, "/smf/2.0/subscribers/billing/refund", payload)
        if (json != null && json.has("data")) {
            val data = json.remove("data").takeUnless { it == JSONObject.NULL } as JSONObject?
            return if (data == null) null else CarrierRefundInfoImpl.fromJsonObject(data)

        }
        return null
    }

    companion object {

        /**
         * Keys of the outgoing request Bundle use snake_case. The Info classes use their own
         * camelCase keys when parsing and emitting JSON.
         */
        private val CONSUMER_ID_KEY = "consumer_id"
        private val VENDOR_ID_KEY = "vendor_id"
        private val VENDOR_NAME_KEY = "vendor_name"
        private val CONTENT_PROVIDER_ID_KEY = "content_provider_id"
        private val CONTENT_PROVIDER_NAME_KEY = "content_provider_name"
        private val CONTENT_PROVIDER_URL_KEY = "content_provider_url"
        private val CONTENT_PROVIDER_CONTACT_KEY = "content_provider_contact"
        private val REFERRER_ID_KEY = "referrer_id"
        private val PRODUCT_ID_KEY = "product_id"
        private val PRODUCT_NAME_KEY = "product_name"
        private val PRODUCT_CATEGORY_KEY = "product_category"
        private val SETTLEMENT_ID_KEY = "settlement_id"
        private val SUBSCRIPTION_ID_KEY = "subscription_id"
        private val SUBSCRIPTION_DURATION_KEY = "subscription_duration"
        private val TRANSACTION_PRICE_KEY = "transaction_price"
        private val TAX_AMOUNT_KEY = "tax_amount"
        private val TOTAL_TRANSACTION_PRICE_KEY = "total_transaction_price"
        private val DEMO_ACCOUNT_INDICATOR_KEY = "demo_account_indicator"
        private val CLIENT_TYPE_KEY = "client_type"
        private val REQUEST_ID_KEY = "request_id"
        private val SESSION_ID_KEY = "session_id"
        private val TOS_ACCEPT_TIMESTAMP_KEY = "tos_accept_timestamp"
        private val USER_IP_KEY = "user_ip"
        private val USER_AGENT_KEY = "user_agent"
        private val ONE_TIME_PASSCODE_KEY = "one_time_passcode"
        private val PURCHASE_URL_KEY = "purchase_url"
        private val AUTH_FIELD_ONE_KEY = "auth_field_one"
        private val AUTH_FIELD_TWO_KEY = "auth_field_two"
        private val TRANSACTION_ID_KEY = "transaction_id"

        /**
         * Volatile, so a thread reading it outside the lock sees a fully constructed instance.
         */
        @Volatile
        private var sInstance: CarrierBillingManagerImpl? = null

        /**
         * Double-checked locking: the lock-free read serves every call after the first, and the
         * re-check inside synchronized keeps two racing threads from building two instances. Only
         * the application context is kept, so later callers get the first instance whatever
         * context they pass.
         */
        operator fun get(context: Context): CarrierBillingManagerImpl {
            val instance = sInstance
            return if (instance != null) instance else synchronized(this) {
                sInstance ?: CarrierBillingManagerImpl(context.applicationContext).also { sInstance = it }
            }
        }
    }
}
