package com.evdaro.ms.smf.subscriber

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton implementation of SubscriberManager. The credentials forms fetch a token and retry once
 * with a refreshed token; the token forms build the request and make the call for the device's own
 * subscriber (its MDN is filled in by the service).
 */
internal class SubscriberManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext), SubscriberManager {

    private val sprintServices = SprintServices.get(context.applicationContext)

    companion object {
        @Volatile
        private var sInstance: SubscriberManagerImpl? = null

        fun get(context: Context): SubscriberManagerImpl = sInstance ?: synchronized(this) {
            sInstance ?: SubscriberManagerImpl(context).also { sInstance = it }
        }

        private const val MDN_KEY = "mdn"
        private const val DEVICE_ID_KEY = "deviceId"
        private const val ICCID_KEY = "iccid"
        private const val MEID_KEY = "meid"
        private const val CATEGORY_KEY = "category"
        private const val TYPE_KEY = "type"
        private const val TYPE_AVAILABLE = "available"
        private const val TYPE_CURRENT = "current"
        private const val TYPE_PROMOTION = "promotion"
        private const val INCLUDE_EXPIRED_KEY = "includeExpired"
        private const val SOC_CODE_KEY = "socCode"
        private const val NEXT_BILLING_CYCLE_KEY = "nextBillingCycle"
        private const val EFFECTIVE_DATE_KEY = "effectiveDate"
        private const val EXPIRATION_DATE_KEY = "expirationDate"
        private const val MESSAGE_KEY = "message"
        private const val PROMOTION_ID_KEY = "promotionId"
        private const val SUBSCRIBER_ID_KEY = "subscriberId"
        private const val CROSS_PROVISIONED_KEY = "xp"
    }

    /**
     * Gets a token for the credentials and makes the call; on RecoverableAuthException the token
     * is refreshed and the call made once more. Without a token the result is [fallback].
     */
    private fun <T> withCredentials(clientId: String, clientSecret: String, fallback: () -> T, call: (OAuthToken) -> T): T {
        try {
            val token = retrieveToken(clientId, clientSecret) ?: return fallback()
            try {
                return call(token)
            } catch (ignored: RecoverableAuthException) { /* retry below with a refreshed token */ }
            return refreshToken(token)?.let(call) ?: fallback()
        } catch (ignored: RecoverableAuthException) {
            // authentication could not be recovered
        }
        return fallback()
    }

    private fun noResult(): Nothing = throw IOException("No response from the subscriber service")

    /** Extras for a request on the device's own subscriber, with the OTA flag where the level allows. */
    private fun subscriberExtras(useOta: Boolean = false): Bundle = Bundle().apply {
        putBoolean(SmfContract.Requests.EXTRA_USE_CDMA_MDN_REQUIRED, true)
        if (useOta && sprintServices.clientApiLevel >= 6) putBoolean(SmfContract.Requests.EXTRA_USE_OTA, true)
    }

    private fun data(token: OAuthToken, method: Int, endpoint: String, extras: Bundle): Any? =
        sprintServices.request(token, method, endpoint, extras)?.opt(SmfContract.Responses.BaseResponse.TAG_DATA)

    private fun socList(data: Any?): List<SocInfo> {
        val array = data as? JSONArray ?: return emptyList()
        return (0 until array.length()).map { SocInfoImpl.fromJsonObject(array.optJSONObject(it)) }
    }

    private fun orderResult(data: Any?): SocOrderResult =
        SocOrderResultImpl.fromJsonObject(data as? JSONObject ?: noResult())

    // Subscriber info

    override fun getSubscriberId(token: OAuthToken): String = getSubscriberInfo(token).subscriberId ?: ""

    override fun getSubscriberId(clientId: String, clientSecret: String): String =
        withCredentials(clientId, clientSecret, { "" }) { getSubscriberId(it) }

    override fun getSubscriberInfo(token: OAuthToken): SubscriberInfo {
        val data = data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER, subscriberExtras())
        return SubscriberInfoImpl.fromJsonObject(data as? JSONObject ?: noResult())
    }

    override fun getSubscriberInfo(clientId: String, clientSecret: String): SubscriberInfo =
        withCredentials(clientId, clientSecret, { noResult() }) { getSubscriberInfo(it) }

    override fun getUnbilledUsageInfo(token: OAuthToken): UnbilledUsageInfo {
        val data = data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_UNBILLED_USAGE, subscriberExtras())
        return UnbilledUsageInfoImpl.fromJsonObject(data as? JSONObject ?: noResult())
    }

    override fun getCrossProvisionedStatus(token: OAuthToken): Int {
        val extras = subscriberExtras().apply { putBoolean(SmfContract.Requests.EXTRA_XP, true) }
        val data = data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER, extras)
        return (data as? JSONObject)?.optInt(CROSS_PROVISIONED_KEY, SubscriberManager.CROSS_PROVISIONED_UNKNOWN)
            ?: SubscriberManager.CROSS_PROVISIONED_UNKNOWN
    }

    override fun getCrossProvisionedStatus(clientId: String, clientSecret: String): Int =
        withCredentials(clientId, clientSecret, { SubscriberManager.CROSS_PROVISIONED_UNKNOWN }) { getCrossProvisionedStatus(it) }

    // Options (SOCs)

    override fun getAvailableOptions(token: OAuthToken, category: String?): List<SocInfo> {
        val extras = subscriberExtras().apply {
            putString(TYPE_KEY, TYPE_AVAILABLE)
            putString(CATEGORY_KEY, category)
        }
        return socList(data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS, extras))
    }

    override fun getAvailableOptions(clientId: String, clientSecret: String, category: String?): List<SocInfo> =
        withCredentials(clientId, clientSecret, { emptyList() }) { getAvailableOptions(it, category) }

    override fun getCurrentOptions(token: OAuthToken, category: String?, includeExpired: Boolean): List<SocInfo> {
        val extras = subscriberExtras().apply {
            putString(TYPE_KEY, TYPE_CURRENT)
            putString(CATEGORY_KEY, category)
            putBoolean(INCLUDE_EXPIRED_KEY, includeExpired)
        }
        return socList(data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS, extras))
    }

    override fun getCurrentOptions(clientId: String, clientSecret: String, includeExpired: Boolean): List<SocInfo> =
        withCredentials(clientId, clientSecret, { emptyList() }) { getCurrentOptions(it, null, includeExpired) }

    private fun order(token: OAuthToken, endpoint: String, option: String, extras: Bundle): SocOrderResult {
        extras.putString(SOC_CODE_KEY, option)
        return orderResult(data(token, SmfContract.Requests.REQUEST_METHOD_INSERT, endpoint, extras))
    }

    override fun addOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult =
        order(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, subscriberExtras().apply { putBoolean(NEXT_BILLING_CYCLE_KEY, nextBillingCycle) })

    override fun addOption(token: OAuthToken, option: String, effectiveDateInMillis: Long): SocOrderResult =
        order(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, subscriberExtras().apply { putLong(EFFECTIVE_DATE_KEY, effectiveDateInMillis) })

    override fun addOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult =
        withCredentials(clientId, clientSecret, { noResult() }) { addOption(it, option, nextBillingCycle) }

    override fun addOption(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): SocOrderResult =
        withCredentials(clientId, clientSecret, { noResult() }) { addOption(it, option, effectiveDateInMillis) }

    override fun removeOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult =
        order(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, subscriberExtras().apply { putBoolean(NEXT_BILLING_CYCLE_KEY, nextBillingCycle) })

    override fun removeOption(token: OAuthToken, option: String, expirationDateInMillis: Long): SocOrderResult =
        order(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, subscriberExtras().apply { putLong(EXPIRATION_DATE_KEY, expirationDateInMillis) })

    override fun removeOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult =
        withCredentials(clientId, clientSecret, { noResult() }) { removeOption(it, option, nextBillingCycle) }

    override fun removeOption(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): SocOrderResult =
        withCredentials(clientId, clientSecret, { noResult() }) { removeOption(it, option, expirationDateInMillis) }

    /** The SOC endpoints answer with an empty body on success. */
    private fun soc(token: OAuthToken, endpoint: String, option: String, extras: Bundle): Boolean {
        extras.putString(SOC_CODE_KEY, option)
        return sprintServices.request(token, SmfContract.Requests.REQUEST_METHOD_INSERT, endpoint, extras) != null
    }

    override fun addSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
        soc(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_SOC, option, subscriberExtras().apply { putBoolean(NEXT_BILLING_CYCLE_KEY, nextBillingCycle) })

    override fun addSoc(token: OAuthToken, option: String, effectiveDateInMillis: Long): Boolean =
        soc(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_SOC, option, subscriberExtras().apply { putLong(EFFECTIVE_DATE_KEY, effectiveDateInMillis) })

    override fun addSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean =
        withCredentials(clientId, clientSecret, { false }) { addSoc(it, option, nextBillingCycle) }

    override fun addSoc(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): Boolean =
        withCredentials(clientId, clientSecret, { false }) { addSoc(it, option, effectiveDateInMillis) }

    override fun removeSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
        soc(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_SOC, option, subscriberExtras().apply { putBoolean(NEXT_BILLING_CYCLE_KEY, nextBillingCycle) })

    override fun removeSoc(token: OAuthToken, option: String, expirationDateInMillis: Long): Boolean =
        soc(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_SOC, option, subscriberExtras().apply { putLong(EXPIRATION_DATE_KEY, expirationDateInMillis) })

    override fun removeSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean =
        withCredentials(clientId, clientSecret, { false }) { removeSoc(it, option, nextBillingCycle) }

    override fun removeSoc(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): Boolean =
        withCredentials(clientId, clientSecret, { false }) { removeSoc(it, option, expirationDateInMillis) }

    // Device swap

    private fun swapExtras(mdn: String, deviceId: String?, iccid: String?, useOta: Boolean) = Bundle().apply {
        putString(MDN_KEY, mdn)
        putString(DEVICE_ID_KEY, deviceId)
        putString(ICCID_KEY, iccid)
        if (useOta && sprintServices.clientApiLevel >= 6) putBoolean(SmfContract.Requests.EXTRA_USE_OTA, true)
    }

    override fun performDeviceSwap(token: OAuthToken, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean =
        sprintServices.request(token, SmfContract.Requests.REQUEST_METHOD_MODIFY, SmfContract.Subscriber.API_SWAP_DEVICE,
            swapExtras(mdn, deviceId, iccid, useOta)) != null

    override fun performDeviceSwap(clientId: String, clientSecret: String, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean =
        withCredentials(clientId, clientSecret, { false }) { performDeviceSwap(it, mdn, deviceId, iccid, useOta) }

    override fun validateSwap(token: OAuthToken, mdn: String, deviceId: String?, useOta: Boolean): SwapValidationResult {
        val data = data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_VALIDATE_SWAP,
            swapExtras(mdn, deviceId, null, useOta))
        return SwapValidationResultImpl.fromJsonObject(data as? JSONObject ?: noResult())
    }

    override fun validateSwap(clientId: String, clientSecret: String, mdn: String, meid: String?, useOta: Boolean): SwapValidationResult =
        withCredentials(clientId, clientSecret, { noResult() }) { validateSwap(it, mdn, meid, useOta) }

    // Messages and promotions

    override fun messageSubscriber(token: OAuthToken, mdn: String, message: String, useOta: Boolean): Boolean {
        val extras = swapExtras(mdn, null, null, useOta).apply { putString(MESSAGE_KEY, message) }
        return sprintServices.request(token, SmfContract.Requests.REQUEST_METHOD_INSERT, SmfContract.Subscriber.API_MESSAGE_SUBSCRIBER, extras) != null
    }

    override fun messageSubscriber(clientId: String, clientSecret: String, mdn: String, message: String, useOta: Boolean): Boolean =
        withCredentials(clientId, clientSecret, { false }) { messageSubscriber(it, mdn, message, useOta) }

    override fun getPromotions(token: OAuthToken, promotionId: String, useOta: Boolean): PromotionInfo {
        val extras = subscriberExtras(useOta).apply {
            putString(TYPE_KEY, TYPE_PROMOTION)
            putString(PROMOTION_ID_KEY, promotionId)
        }
        val data = data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS, extras)
        return PromotionInfoImpl.fromJsonObject(data as? JSONObject ?: noResult())
    }

    // Internal forms: the subscriber is named by its MDN

    private fun mdnExtras(mdn: String, useOta: Boolean) = swapExtras(mdn, null, null, useOta)

    override fun addOptionInternal(token: OAuthToken, mdn: String, option: String, useOta: Boolean): SocOrderResult =
        order(token, SmfContract.Subscriber.API_ADD_SUBSCRIBER_OPTION, option, mdnExtras(mdn, useOta))

    override fun removeOptionInternal(token: OAuthToken, mdn: String, option: String, useOta: Boolean): SocOrderResult =
        order(token, SmfContract.Subscriber.API_REMOVE_SUBSCRIBER_OPTION, option, mdnExtras(mdn, useOta))

    override fun getAvailableOptionsInternal(token: OAuthToken, mdn: String, deviceId: String?, category: String?, useOta: Boolean): List<SocInfo> {
        val extras = mdnExtras(mdn, useOta).apply {
            putString(TYPE_KEY, TYPE_AVAILABLE)
            putString(DEVICE_ID_KEY, deviceId)
            putString(CATEGORY_KEY, category)
        }
        return socList(data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS, extras))
    }

    override fun getCurrentOptionsInternal(token: OAuthToken, mdn: String, category: String, includeExpired: Boolean, useOta: Boolean): List<SocInfo> {
        val extras = mdnExtras(mdn, useOta).apply {
            putString(TYPE_KEY, TYPE_CURRENT)
            putString(CATEGORY_KEY, category)
            putBoolean(INCLUDE_EXPIRED_KEY, includeExpired)
        }
        return socList(data(token, SmfContract.Requests.REQUEST_METHOD_QUERY, SmfContract.Subscriber.API_QUERY_SUBSCRIBER_OPTIONS, extras))
    }
}
