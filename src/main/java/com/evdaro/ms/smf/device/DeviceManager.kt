package com.evdaro.ms.smf.device

import android.app.Activity
import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken
import java.io.IOException

/**
 * Provides access to the device activation API. Using an instance of this class, applications are
 * able to:
 *
 * <ul>
 *     <li>Obtain information about the device</li>
 *     <li>Validate a device</li>
 *     <li>Activate a foreign device on the network</li>
 * </ul>
 */
interface DeviceManager {

    /**
     * These constants form three separate code sets: ACTIVITY_ outcomes (100 to 102), STATUS_
     * values (0 to 2) and VALIDATION_STATUS_ values (-1 to 13). The sets overlap, so
     * STATUS_ACTIVATED and VALIDATION_STATUS_AVAILABLE are both 0. Compare a result only against
     * the set that the returning call documents.
     */
    companion object {
        /**
         * Outcome of the activation activity: the activation flow completed.
         */
        const val ACTIVITY_ACTIVATE_COMPLETED = 100

        /**
         * Outcome of the activation activity: an internal error occurred.
         */
        const val ACTIVITY_ACTIVATE_INTERNAL_ERROR = 101

        /**
         * Outcome of the activation activity: required parameters were missing.
         */
        const val ACTIVITY_ACTIVATE_MISSING_PARAMETERS = 102

        /**
         * Status linked to the [ACTION_ACTIVATE] activity action, shown when the activation
         * has succeeded.
         */
        const val STATUS_ACTIVATED = 0

        /**
         * Status linked to the [ACTION_ACTIVATE] activity action, shown when the activation
         * was skipped.
         */
        const val STATUS_SKIPPED = 1

        /**
         * Status linked to the [ACTION_ACTIVATE] activity action, shown when the activation
         * failed.
         */
        const val STATUS_FAILED = 2

        /**
         * There is no status that can be associated with the current process.
         */
        const val VALIDATION_STATUS_UNKNOWN = -1

        /**
         * After the validation process, the associated device is available for activation.
         */
        const val VALIDATION_STATUS_AVAILABLE = 0

        /**
         * After the validation process, the associated device appears to be reported as lost or
         * stolen.
         */
        const val VALIDATION_STATUS_LOST_STOLEN = 1

        /**
         * After the validation process, the associated device is already active.
         */
        const val VALIDATION_STATUS_ALREADY_ACTIVE = 2

        /**
         * After the validation process, the associated device is reported to be fraudulent.
         */
        const val VALIDATION_STATUS_FRAUDULENT = 3

        /**
         * After the validation process, the associated device was not found.
         */
        const val VALIDATION_STATUS_NOT_FOUND = 4

        /**
         * After the validation process, the brand of the device doesn't match the brand
         * indicated for the validation.
         */
        const val VALIDATION_STATUS_BRAND_MISMATCH = 5

        /**
         * After the validation process, the device is industry-blacklisted.
         */
        const val VALIDATION_STATUS_INDUSTRY_BLACKLISTED = 6

        /**
         * After the validation process, the user linked to the device is not eligible at a
         * financial level.
         */
        const val VALIDATION_STATUS_FINANCIAL_ELIGIBILITY = 7

        /**
         * After the validation process, the device was reported to contain a stolen UICC
         * (Universal Integrated Circuit Card).
         */
        const val VALIDATION_STATUS_UICC_STOLEN = 8

        /**
         * After the validation process, the UICC of the device is already active.
         */
        const val VALIDATION_STATUS_UICC_ACTIVE = 9

        /**
         * After the validation process, the UICC of the device was reported as fraudulent.
         */
        const val VALIDATION_STATUS_UICC_FRAUDULENT = 10

        /**
         * After the validation process, the device contains a UICC that is not compatible.
         */
        const val VALIDATION_STATUS_UICC_NOT_COMPATIBLE = 11

        /**
         * After the validation process, the state of the UICC installed in the device cannot be
         * determined.
         */
        const val VALIDATION_STATUS_UICC_UNKNOWN = 12

        /**
         * After the validation process, the device contains an available UICC.
         */
        const val VALIDATION_STATUS_UICC_AVAILABLE = 13

        /**
         * Predefined values for the "reason" parameter of the [startActivationProcess] method,
         * which indicates the origin of the operation. The parameter accepts any String.
         */
        const val REASON_NOTIFICATION = "notfication"
        /**
         * Like REASON_NOTIFICATION, these are only predefined values. startActivationProcess
         * accepts any String as reason, so callers may pass values outside this list.
         */
        const val REASON_HFA = "hfa"
        const val REASON_SETTINGS = "settings"

        /**
         * Activity action that starts the activation.
         */
        const val ACTION_ACTIVATE = "com.evdaro.ms.smf.services.action.ACTIVATE"

        /**
         * Intent action for provisioning events of the activation process.
         */
        const val ACTION_PROVISIONING_EVENT =
            "com.evdaro.ms.smf.services.action.PROVISIONING_EVENT"

        const val EXTRA_PROCESS_STATUS = "smf_process_status"

        /**
         * JvmStatic lets Java callers write DeviceManager.get(context) instead of going through
         * Companion. The operator modifier gives Kotlin callers the DeviceManager[context] form.
         */
        @JvmStatic
        operator fun get(context: Context): DeviceManager {
            // Obtaining an instance always goes through DeviceManagerImpl. This interface declares
            // no other way to create one.
            return DeviceManagerImpl[context]
        }
    }

    /**
     * Passes brand as null and useOta as false. The three-argument form has no default values, so
     * these overloads supply them and implementations only need to override the full form.
     */
    @Throws(IOException::class)
    fun validateDevice(token: OAuthToken): Int = validateDevice(token, null, false)

    /**
     * This overload and the Boolean one differ only in the type of their second parameter. A
     * literal null as the second argument can only match String?, so it resolves here.
     */
    @Throws(IOException::class)
    fun validateDevice(token: OAuthToken, brand: String?): Int = validateDevice(token, brand, false)

    /**
     * Leaves brand null, so the device is validated without a brand to match against.
     */
    @Throws(IOException::class)
    fun validateDevice(token: OAuthToken, useOta: Boolean): Int = validateDevice(token, null, useOta)

    /**
     * Validation process: retrieves the status of the device. The possible statuses are available
     * as constants in this class (e.g. [VALIDATION_STATUS_LOST_STOLEN]).
     *
     * @param token OAuth token used to authenticate the request.
     * @param brand Optional brand to validate the device against.
     * @param useOta Whether the OTA endpoints are used.
     * @return Equivalent flag (from the predefined constants in this class)
     */
    @Throws(IOException::class)
    fun validateDevice(
        token: OAuthToken,
        brand: String?,
        useOta: Boolean
    ): Int

    /**
     * Mirrors the token overloads, but authenticates with a client id and secret instead of an
     * OAuthToken. It passes brand as null and useOta as false.
     */
    @Throws(IOException::class)
    fun validateDevice(clientId: String, clientSecret: String): Int =
        validateDevice(clientId, clientSecret, null, false)

    /**
     * A literal null as the third argument resolves to this overload, because Boolean in the
     * sibling overload is not nullable.
     */
    @Throws(IOException::class)
    fun validateDevice(clientId: String, clientSecret: String, brand: String?): Int =
        validateDevice(clientId, clientSecret, brand, false)

    /**
     * Passes brand as null and keeps the useOta flag given by the caller.
     */
    @Throws(IOException::class)
    fun validateDevice(clientId: String, clientSecret: String, useOta: Boolean): Int =
        validateDevice(clientId, clientSecret, null, useOta)

    /**
     * Validation process: retrieves the status of the device. The possible statuses are available
     * as constants in this class (e.g. [VALIDATION_STATUS_LOST_STOLEN]).
     *
     * @param clientId Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param brand Optional brand to validate the device against.
     * @param useOta Whether the OTA endpoints are used.
     * @return Equivalent flag (from the predefined constants in this class)
     */
    @Throws(IOException::class)
    fun validateDevice(
        clientId: String, clientSecret: String,
        brand: String?, useOta: Boolean
    ): Int

    /**
     * Starts the activation process for the current device. This should be called when the
     * activation result will be needed using [Activity.onActivityResult].
     *
     * @param launchPoint Activity from where the call is made for activation.
     * @param requestCode Request code used for receiving the result.
     * @param reason Indicates the origin of the operation (see the REASON_ constants).
     * @return Whether the activation process was started.
     */
    fun startActivationProcess(launchPoint: Activity, requestCode: Int, reason: String): Boolean

    /**
     * Starts the activation process for the current device. This should be called when the
     * activation result will not be received using [Activity.onActivityResult].
     *
     * @param context Context from where the call is made for activation.
     * @return Whether the activation process was started.
     */
    fun notifyActivationProcess(context: Context): Boolean

    /**
     * A Kotlin call getDeviceInfo(token) resolves to this overload, not to the defaulted parameter
     * below, because a candidate that needs no default values is preferred. Both paths give useOta
     * = false, and the two should stay equal.
     */
    @Throws(IOException::class)
    fun getDeviceInfo(token: OAuthToken): DeviceInfo? = getDeviceInfo(token, false)

    /**
     * Retrieves the information of the device.
     *
     * @param token OAuth token used to authenticate the request.
     * @param useOta Whether the OTA endpoints are used.
     * @return The DeviceInfo instance obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceInfo(
        token: OAuthToken,
        useOta: Boolean = false
    ): DeviceInfo?

    /**
     * Preferred over the defaulted three-argument form for two-argument calls. This overload and
     * that default both use false, and they should stay in agreement.
     */
    @Throws(IOException::class)
    fun getDeviceInfo(clientId: String, clientSecret: String): DeviceInfo? =
        getDeviceInfo(clientId, clientSecret, false)

    /**
     * Retrieves the information of the device.
     *
     * @param clientId    Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param useOta  Whether the OTA endpoints are used.
     * @return The DeviceInfo instance obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceInfo(clientId: String, clientSecret: String, useOta: Boolean = false): DeviceInfo?

    /**
     * Both brand and channel are non-null here. Only useOta is filled in, as false.
     */
    @Throws(IOException::class)
    fun getCompatibleSimKitList(
        token: OAuthToken,
        brand: String,
        channel: String
    ): CompatibleSimKitInfo? = getCompatibleSimKitList(token, brand, channel, false)

    /**
     * Retrieves the compatible SIM kit list for the device.
     *
     * @param token OAuth token used to authenticate the request.
     * @param brand Brand to get the compatible SIM kits for.
     * @param channel Selected channel.
     * @param useOta  Whether the OTA endpoints are used.
     * @return The compatible SIM kit information obtained in the response.
     */
    @Throws(IOException::class)
    fun getCompatibleSimKitList(
        token: OAuthToken,
        brand: String,
        channel: String,
        useOta: Boolean
    ): CompatibleSimKitInfo?

    /**
     * Same resolution rule as the token variant: a four-argument call lands here rather than on
     * the defaulted useOta below. Both supply false.
     */
    @Throws(IOException::class)
    fun getCompatibleSimKitList(
        clientId: String, clientSecret: String, brand: String, channel: String
    ): CompatibleSimKitInfo? = getCompatibleSimKitList(clientId, clientSecret, brand, channel, false)

    /**
     * Retrieves the compatible SIM kit list for the device.
     *
     * @param clientId    Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param brand Brand to get the compatible SIM kits for.
     * @param channel Selected channel.
     * @param useOta  Whether the OTA endpoints are used.
     * @return The compatible SIM kit information obtained in the response.
     */
    @Throws(IOException::class)
    fun getCompatibleSimKitList(
        clientId: String, clientSecret: String, brand: String, channel: String,
        useOta: Boolean = false
    ): CompatibleSimKitInfo?

    /**
     * Fills in useOta as false. The two-argument abstract form declares no default of its own.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilities(token: OAuthToken): DeviceCapabilityInfo? =
        getDeviceCapabilities(token, false)

    /**
     * Retrieves the available device capabilities.
     *
     * @param token OAuth token used to authenticate the request.
     * @param useOta For getting ota sources
     * @return The device capability information obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilities(token: OAuthToken, useOta: Boolean): DeviceCapabilityInfo?

    /**
     * Fills in useOta as false for the client-credentials form, which declares no default.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilities(clientId: String, clientSecret: String): DeviceCapabilityInfo? =
        getDeviceCapabilities(clientId, clientSecret, false)

    /**
     * Retrieves the available device capabilities.
     *
     * @param clientId Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param useOta For getting ota sources
     * @return The device capability information obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilities(clientId: String, clientSecret: String, useOta: Boolean): DeviceCapabilityInfo?

    /**
     * Fills in useOta as false. capabilityId is passed through unchanged and is non-null.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilityById(
        token: OAuthToken,
        capabilityId: String
    ): DeviceCapabilityInfo? = getDeviceCapabilityById(token, capabilityId, false)

    /**
     * Retrieves a specific device capability.
     *
     * @param token OAuth token used to authenticate the request.
     * @param capabilityId Id of the capability desired information.
     * @param useOta For getting ota sources
     * @return The device capability information obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilityById(
        token: OAuthToken,
        capabilityId: String,
        useOta: Boolean
    ): DeviceCapabilityInfo?

    /**
     * Fills in useOta as false for the client-credentials lookup of a single capability.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilityById(
        clientId: String,
        clientSecret: String,
        capabilityId: String
    ): DeviceCapabilityInfo? = getDeviceCapabilityById(clientId, clientSecret, capabilityId, false)

    /**
     * Retrieves a specific device capability.
     *
     * @param clientId Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param capabilityId Id of the capability desired information.
     * @param useOta For getting ota sources
     * @return The device capability information obtained in the response.
     */
    @Throws(IOException::class)
    fun getDeviceCapabilityById(
        clientId: String,
        clientSecret: String,
        capabilityId: String,
        useOta: Boolean
    ): DeviceCapabilityInfo?

    /**
     * partNumber and skuType go through as null, and useOta as false. A two-argument Kotlin call
     * resolves here, ahead of the defaulted five-parameter form.
     */
    @Throws(IOException::class)
    fun addForeignDevice(token: OAuthToken, brand: String): AddForeignDeviceInfo? =
        addForeignDevice(token, brand, null, null, false)

    /**
     * Keeps the caller's useOta flag but still passes null for both partNumber and skuType.
     */
    @Throws(IOException::class)
    fun addForeignDevice(token: OAuthToken, brand: String, useOta: Boolean): AddForeignDeviceInfo? =
        addForeignDevice(token, brand, null, null, useOta)

    /**
     * This overload and the Boolean one have different parameter counts, so there is no ambiguity.
     * Here only useOta is filled in, as false, matching the default declared on the full form.
     */
    @Throws(IOException::class)
    fun addForeignDevice(
        token: OAuthToken,
        brand: String,
        partNumber: String?,
        skuType: String?
    ): AddForeignDeviceInfo? = addForeignDevice(token, brand, partNumber, skuType, false)

    /**
     * Starts the flow to add a foreign device.
     *
     * @param token OAuth token used to authenticate the request.
     * @param brand Brand of the device.
     * @param partNumber Optional part number.
     * @param skuType Optional SKU type.
     * @param useOta Whether the OTA endpoints are used.
     * @return The information obtained in the response.
     */
    @Throws(IOException::class)
    fun addForeignDevice(
        token: OAuthToken,
        brand: String,
        partNumber: String? = null,
        skuType: String? = null,
        useOta: Boolean = false
    ): AddForeignDeviceInfo?

    /**
     * partNumber and skuType go through as null, and useOta as false. A three-argument call
     * resolves here, ahead of the defaulted six-parameter form.
     */
    @Throws(IOException::class)
    fun addForeignDevice(clientId: String, clientSecret: String, brand: String): AddForeignDeviceInfo? =
        addForeignDevice(clientId, clientSecret, brand, null, null, false)

    /**
     * Keeps the caller's useOta flag and leaves partNumber and skuType null.
     */
    @Throws(IOException::class)
    fun addForeignDevice(
        clientId: String,
        clientSecret: String,
        brand: String,
        useOta: Boolean
    ): AddForeignDeviceInfo? = addForeignDevice(clientId, clientSecret, brand, null, null, useOta)

    /**
     * Only useOta is filled in, as false. The defaults on the six-parameter form below also use
     * null, null and false, and they should stay equal to these overloads.
     */
    @Throws(IOException::class)
    fun addForeignDevice(
        clientId: String,
        clientSecret: String,
        brand: String,
        partNumber: String?,
        skuType: String?
    ): AddForeignDeviceInfo? = addForeignDevice(clientId, clientSecret, brand, partNumber, skuType, false)

    /**
     * Starts the flow to add a foreign device.
     *
     * @param clientId Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param brand Brand of the device.
     * @param partNumber Optional part number.
     * @param skuType Optional SKU type.
     * @param useOta Whether the OTA endpoints are used.
     * @return The information obtained in the response.
     */
    @Throws(IOException::class)
    fun addForeignDevice(
        clientId: String,
        clientSecret: String,
        brand: String,
        partNumber: String? = null,
        skuType: String? = null,
        useOta: Boolean = false
    ): AddForeignDeviceInfo?

    /**
     * brand is nullable and is passed through unchanged, so null reaches the implementation.
     * useOta is fixed to false.
     */
    @Throws(IOException::class)
    fun performResku(token: OAuthToken, brand: String?): Boolean = performResku(token, brand, false)

    /**
     * Starts the flow to perform the reSKU of the device.
     *
     * @param token OAuth token used to authenticate the request.
     * @param brand Brand for the reSKU.
     * @param useOta Whether the OTA endpoints are used.
     * @return True if the reSKU process was successful, false otherwise.
     */
    @Throws(IOException::class)
    fun performResku(
        token: OAuthToken,
        brand: String?,
        useOta: Boolean
    ): Boolean

    /**
     * Client-credentials variant: brand is passed through as given, possibly null, and useOta is
     * false.
     */
    @Throws(IOException::class)
    fun performResku(clientId: String, clientSecret: String, brand: String?): Boolean =
        performResku(clientId, clientSecret, brand, false)

    /**
     * Starts the flow to perform the reSKU of the device.
     *
     * @param clientId Client id used for getting the access token.
     * @param clientSecret Client secret used for getting the access token.
     * @param brand Brand for the reSKU.
     * @param useOta Whether the OTA endpoints are used.
     * @return True if the reSKU process was successful, false otherwise.
     */
    @Throws(IOException::class)
    fun performResku(
        clientId: String,
        clientSecret: String,
        brand: String?,
        useOta: Boolean
    ): Boolean

}
