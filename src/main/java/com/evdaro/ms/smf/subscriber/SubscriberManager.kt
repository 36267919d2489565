package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException
import org.json.JSONException

/**
 * The Subscriber Manager is utilized to manage common subscriber tasks.
 */
interface SubscriberManager {
    /**
     * Retrieves the subscriber ID of the device.
     *
     * @return The subscriber ID of the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getSubscriberId(token: OAuthToken): String

    /**
     * Retrieves the subscriber ID of the device.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @return The subscriber ID of the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getSubscriberId(clientId: String, clientSecret: String): String

    /**
     * Retrieves subscriber info associated with the device.
     *
     * @return The subscriber info or null if there is an error.
     */
    @Throws(IOException::class)
    fun getSubscriberInfo(token: OAuthToken): SubscriberInfo

    /**
     * Retrieves subscriber info associated with the device.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @return The subscriber info or null if there is an error.
     */
    @Throws(IOException::class)
    fun getSubscriberInfo(clientId: String, clientSecret: String): SubscriberInfo

    /**
     * Retrieves unbilled usage details for the device.
     *
     * @return The unbilled usage summary information.
     */
    @Throws(IOException::class)
    fun getUnbilledUsageInfo(token: OAuthToken): UnbilledUsageInfo

    /**
     * Retrieves available SOCs associated with this mobile subscriber.
     *
     * @return A list of add-ons applicable to the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getAvailableOptions(token: OAuthToken): List<SocInfo> {
        // This default method forwards with a null category, so implementers only provide the
        // category-aware overload. Overriding this one separately can make the two forms return
        // different lists.
        return getAvailableOptions(token, null)
    }

    /**
     * Retrieves available SOCs associated with this mobile subscriber.
     *
     * @return A list of add-ons applicable to the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getAvailableOptions(token: OAuthToken, category: String?): List<SocInfo>

    /**
     * Retrieves available SOCs associated with this mobile subscriber.
     *
     * @return A list of add-ons applicable to the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getAvailableOptions(clientId: String, clientSecret: String): List<SocInfo> {
        // This forwards with a null category to the three-argument clientId overload, the same way
        // the token form above forwards to its own overload.
        return getAvailableOptions(clientId, clientSecret, null)
    }

    /**
     * Retrieves available SOCs associated with this mobile subscriber.
     *
     * @return A list of add-ons applicable to the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getAvailableOptions(clientId: String, clientSecret: String, category: String?): List<SocInfo>

    /**
     * Retrieves current SOCs associated with this mobile subscriber.
     *
     * @return A list of current SOC's for the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getCurrentOptions(token: OAuthToken, category: String?): List<SocInfo> {
        // includeExpired defaults to false, so expired SOCs are left to the implementation of the
        // full overload to exclude.
        return getCurrentOptions(token, category, false)
    }

    /**
     * Retrieves current SOCs associated with this mobile subscriber.
     *
     * @return A list of current SOC's for the device or empty if there is error.
     */
    @Throws(IOException::class)
    fun getCurrentOptions(token: OAuthToken, includeExpired: Boolean): List<SocInfo> {
        // A null category is forwarded with the given includeExpired flag. Whether null means
        // every category is decided by the full overload.
        return getCurrentOptions(token, null, includeExpired)
    }

    /**
     * Retrieves current SOCs associated with this mobile subscriber.
     *
     * @return A list of current SOC's for the device or empty if there is error.
     */
    @Throws(IOException::class)
    fun getCurrentOptions(token: OAuthToken, category: String?, includeExpired: Boolean): List<SocInfo>

    /**
     * Retrieves current SOCs associated with this mobile subscriber.
     *
     * @return A list of current SOC's for the device or null if there is an error.
     */
    @Throws(IOException::class)
    fun getCurrentOptions(clientId: String, clientSecret: String, includeExpired: Boolean): List<SocInfo>

    /**
     * Adds a SOC to the subscriber's account.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(token: OAuthToken, option: String): SocOrderResult {
        // The third argument has two overloads, Boolean and Long. A literal false resolves to the
        // Boolean nextBillingCycle form, so this default never reaches the effective-date
        // overload.
        return addOption(token, option, false)
    }

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(token: OAuthToken, option: String, effectiveDateInMillis: Long): SocOrderResult

    /**
     * Adds a SOC to the subscriber's account.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(clientId: String, clientSecret: String, option: String): SocOrderResult {
        // A literal false picks the Boolean nextBillingCycle overload. The Long effective-date
        // overload is only reached when a Long is passed.
        return addOption(clientId, clientSecret, option, false)
    }

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun addOption(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): SocOrderResult

    /**
     * Adds a SOC to the subscriber's account.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(token: OAuthToken, option: String): Boolean {
        // This is the Boolean-result counterpart of addOption. It keeps the same default of
        // nextBillingCycle = false, chosen by overload type as for addOption.
        return addSoc(token, option, false)
    }

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(token: OAuthToken, option: String, effectiveDateInMillis: Long): Boolean

    /**
     * Adds a SOC to the subscriber's account.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(clientId: String, clientSecret: String, option: String): Boolean {
        // This forwards with nextBillingCycle = false. The Boolean literal keeps the call off the
        // Long effective-date overload.
        return addSoc(clientId, clientSecret, option, false)
    }

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean

    /**
     * Adds a SOC with a scheduled effective date to a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun addSoc(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): Boolean

    /**
     * Removes a SOC for the subscriber's account.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(token: OAuthToken, option: String): SocOrderResult {
        // A literal false resolves to the Boolean nextBillingCycle overload, not the Long
        // expirationDateInMillis one. Passing a Long such as 0L would pick the date-based overload
        // instead.
        return removeOption(token, option, false)
    }

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(token: OAuthToken, option: String, expirationDateInMillis: Long): SocOrderResult

    /**
     * Removes a SOC for the subscriber's account.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(clientId: String, clientSecret: String, option: String): SocOrderResult {
        // This forwards with nextBillingCycle = false. It resolves to the Boolean overload, not
        // the expiration-date one.
        return removeOption(clientId, clientSecret, option, false)
    }

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return The result of the order.
     */
    @Throws(IOException::class)
    fun removeOption(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): SocOrderResult

    /**
     * Removes a SOC for the subscriber's account.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(token: OAuthToken, option: String): Boolean {
        // The removal counterpart returning Boolean. It defaults to nextBillingCycle = false
        // through the Boolean overload.
        return removeSoc(token, option, false)
    }

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(token: OAuthToken, option: String, expirationDateInMillis: Long): Boolean

    /**
     * Removes a SOC for the subscriber's account.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(clientId: String, clientSecret: String, option: String): Boolean {
        // This forwards with nextBillingCycle = false, selected by the Boolean literal rather than
        // a Long expiration date.
        return removeSoc(clientId, clientSecret, option, false)
    }

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean

    /**
     * Removes an option from a mobile subscriber.
     *
     * @return True if successful, false if there was an error.
     */
    @Throws(IOException::class)
    fun removeSoc(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): Boolean

    /**
     * Perform a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(clientId: String, clientSecret: String, mdn: String): Boolean {
        // deviceId and iccid are passed as null and useOta as false. Every clientId form ends in
        // the six-argument overload, so that implementation must accept a null deviceId and a null
        // iccid.
        return performDeviceSwap(clientId, clientSecret, mdn, null, null, false)
    }

    /**
     * Perform a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(token: OAuthToken, mdn: String): Boolean {
        // The token forms end in the five-argument overload, which has no client secret. deviceId
        // and iccid are null here and useOta is false.
        return performDeviceSwap(token, mdn, null, null, false)
    }

    /**
     * Perform a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(clientId: String, clientSecret: String, mdn: String, useOta: Boolean): Boolean {
        // Only useOta is taken from the caller. deviceId and iccid stay null.
        return performDeviceSwap(clientId, clientSecret, mdn, null, null, useOta)
    }

    /**
     * Perform a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(token: OAuthToken, mdn: String, useOta: Boolean): Boolean {
        // Only useOta is taken from the caller. deviceId and iccid stay null for the token-based
        // full overload.
        return performDeviceSwap(token, mdn, null, null, useOta)
    }

    /**
     * Perform a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device id of the subscriber.
     * @param iccid The ICCID of the subscriber.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(
        clientId: String,
        clientSecret: String,
        mdn: String,
        deviceId: String?,
        iccid: String?
    ): Boolean {
        // useOta defaults to false. The deviceId and iccid given here are passed through unchanged
        // and may be null.
        return performDeviceSwap(clientId, clientSecret, mdn, deviceId, iccid, false)
    }

    /**
     * Perform a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device id of the subscriber.
     * @param iccid The ICCID of the subscriber.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(token: OAuthToken, mdn: String, deviceId: String?, iccid: String?): Boolean {
        // useOta defaults to false. deviceId and iccid are passed through unchanged and may be
        // null.
        return performDeviceSwap(token, mdn, deviceId, iccid, false)
    }

    /**
     * Perform a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device id of the subscriber.
     * @param iccid The ICCID of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(token: OAuthToken, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean

    /**
     * Perform a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device id of the subscriber.
     * @param iccid The ICCID of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class)
    fun performDeviceSwap(
        clientId: String,
        clientSecret: String,
        mdn: String,
        deviceId: String?,
        iccid: String?,
        useOta: Boolean
    ): Boolean

    /**
     * Validate a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(clientId: String, clientSecret: String, mdn: String): SwapValidationResult {
        // The null lands in the parameter named meid of the five-argument clientId overload, which
        // the four-argument form below calls deviceId. The clientId and token forms name this
        // value differently, so match by position, not by name.
        return validateSwap(clientId, clientSecret, mdn, null, false)
    }

    /**
     * Validate a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(token: OAuthToken, mdn: String): SwapValidationResult {
        // A null device ID and useOta = false are passed. The Boolean fourth argument keeps this
        // call off the String deviceId overload.
        return validateSwap(token, mdn, null, false)
    }

    /**
     * Validate a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(clientId: String, clientSecret: String, mdn: String, useOta: Boolean): SwapValidationResult {
        // This overload and the deviceId overload differ only in the type of the fourth argument.
        // A Boolean selects this one, a String selects the deviceId one, so changing either
        // parameter type can silently reroute existing calls.
        return validateSwap(clientId, clientSecret, mdn, null, useOta)
    }

    /**
     * Validate a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(token: OAuthToken, mdn: String, useOta: Boolean): SwapValidationResult {
        // A null device ID is passed with the caller's useOta flag.
        return validateSwap(token, mdn, null, useOta)
    }

    /**
     * Validate a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device ID of the subscriber.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(
        clientId: String,
        clientSecret: String,
        mdn: String,
        deviceId: String
    ): SwapValidationResult {
        // Here deviceId is non-null, though the full overload accepts null. Callers without a
        // device ID should use the three- or four-argument useOta forms, which pass null for it.
        return validateSwap(clientId, clientSecret, mdn, deviceId, false)
    }

    /**
     * Validate a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device ID of the subscriber.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(token: OAuthToken, mdn: String, deviceId: String): SwapValidationResult {
        // useOta defaults to false. The non-null deviceId is widened to the nullable parameter of
        // the full overload.
        return validateSwap(token, mdn, deviceId, false)
    }

    /**
     * Validate a device swap.
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param deviceId The device ID of the subscriber.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(
        token: OAuthToken,
        mdn: String,
        deviceId: String?,
        useOta: Boolean
    ): SwapValidationResult

    /**
     * Validate a device swap.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param meid The MEID of the subscriber's device.
     * @param useOta Whether to use OTA.
     */
    @Throws(IOException::class, JSONException::class)
    fun validateSwap(
        clientId: String,
        clientSecret: String,
        mdn: String,
        meid: String?,
        useOta: Boolean
    ): SwapValidationResult

    /**
     * Gets the current cross-provisioned status of the subscriber.
     *
     * @return The current cross-provisioned status of the subscriber.
     * If the subscriber is cross provisioned, this will be one of the CROSS_PROVISIONED_ constants.
     * If the subscriber is not cross provisioned, NOT_CROSS_PROVISIONED will be returned.
     * If there is an error, CROSS_PROVISIONED_UNKNOWN will be returned.
     */
    @Throws(IOException::class)
    fun getCrossProvisionedStatus(token: OAuthToken): Int

    /**
     * Gets the current cross-provisioned status of the subscriber.
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @return The current cross-provisioned status of the subscriber.
     * If the subscriber is cross provisioned, this will be one of the CROSS_PROVISIONED_ constants.
     * If the subscriber is not cross provisioned, NOT_CROSS_PROVISIONED will be returned.
     * If there is an error, CROSS_PROVISIONED_UNKNOWN will be returned.
     */
    @Throws(IOException::class)
    fun getCrossProvisionedStatus(clientId: String, clientSecret: String): Int

    /**
     * Message a specific device
     *
     * @param clientId The requesting application's client id.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param message The message to be sent.
     * @return true if successful, false otherwise.
     */
    @Throws(IOException::class)
    fun messageSubscriber(clientId: String, clientSecret: String, mdn: String, message: String): Boolean {
        // useOta defaults to false for the clientId form.
        return messageSubscriber(clientId, clientSecret, mdn, message, false)
    }

    /**
     * Message a specific device
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param message The message to be sent.
     * @return true if successful, false otherwise.
     */
    @Throws(IOException::class)
    fun messageSubscriber(token: OAuthToken, mdn: String, message: String): Boolean {
        // useOta defaults to false for the token form.
        return messageSubscriber(token, mdn, message, false)
    }

    /**
     * Message a specific device
     *
     * @param clientId The requesting application's client ID.
     * @param clientSecret The requesting application's client secret.
     * @param mdn The MDN of the subscriber.
     * @param message The message to be sent.
     * @param useOta Whether to use OTA.
     * @return true if successful, false otherwise.
     */
    @Throws(IOException::class)
    fun messageSubscriber(
        clientId: String,
        clientSecret: String,
        mdn: String,
        message: String,
        useOta: Boolean
    ): Boolean

    /**
     * Message a specific device
     *
     * @param token The requesting application's token.
     * @param mdn The MDN of the subscriber.
     * @param message The message to be sent.
     * @param useOta Whether to use OTA.
     * @return true if successful, false otherwise.
     */
    @Throws(IOException::class)
    fun messageSubscriber(
        token: OAuthToken,
        mdn: String,
        message: String,
        useOta: Boolean
    ): Boolean

    @Throws(IOException::class)
    fun getPromotions(token: OAuthToken, promotionId: String): PromotionInfo {
        // useOta defaults to false.
        return getPromotions(token, promotionId, false)
    }

    @Throws(IOException::class)
    fun getPromotions(token: OAuthToken, promotionId: String, useOta: Boolean): PromotionInfo

    /**
     * Unlike the public option methods, these Internal forms take the mdn and useOta explicitly.
     * No default method in this interface calls them.
     */
    @Throws(IOException::class)
    fun addOptionInternal(token: OAuthToken, mdn: String, option: String, useOta: Boolean): SocOrderResult

    @Throws(IOException::class)
    fun removeOptionInternal(
        token: OAuthToken,
        mdn: String,
        option: String,
        useOta: Boolean
    ): SocOrderResult

    /**
     * deviceId and category may both be null here, unlike the Internal current-options method,
     * whose category is required.
     */
    @Throws(IOException::class)
    fun getAvailableOptionsInternal(
        token: OAuthToken,
        mdn: String,
        deviceId: String?,
        category: String?,
        useOta: Boolean
    ): List<SocInfo>

    /**
     * The category is non-null here, while the public getCurrentOptions overloads accept a null
     * category. A caller forwarding from those must resolve null to a real value before calling
     * this; passing it on as is will not compile.
     */
    @Throws(IOException::class)
    fun getCurrentOptionsInternal(
        token: OAuthToken,
        mdn: String,
        category: String,
        includeExpired: Boolean,
        useOta: Boolean
    ): List<SocInfo>

    companion object {
        const val NOT_CROSS_PROVISIONED: Int = 0
        const val CROSS_PROVISIONED_SPRINT: Int = 1
        const val CROSS_PROVISIONED_BOOST: Int = 2
        const val CROSS_PROVISIONED_ASSURANCE: Int = 3
        // The status values are const val, so the compiler inlines them into callers. Renumbering
        // them would not reach callers compiled earlier, and their comparisons would then disagree
        // with what getCrossProvisionedStatus returns. -1 reports an error, 0 means not cross
        // provisioned, and each positive value is one cross-provisioned kind.
        const val CROSS_PROVISIONED_UNKNOWN: Int = -1

        /**
         * Retrieves the subscriber manager singleton
         *
         * @param context The calling application's context.
         * @return An instance of the SubscriberManager.
         */
        @JvmStatic
        operator fun get(context: Context): SubscriberManager {
            // The instance comes from SubscriberManagerImpl.get, which decides whether one is
            // shared across calls. @JvmStatic lets Java call SubscriberManager.get(context)
            // directly instead of going through Companion.
            return SubscriberManagerImpl.get(context)
        }
    }
}
