package com.evdaro.ms.smf.device

import android.os.Parcelable

import org.json.JSONObject

/**
 * Implementations must be both Parcelable and convertible to JSON.
 */
interface DeviceInfo : Parcelable {

    val defaultBrand: String?

    val financialEligibilityDate: String?

    val lockStatus: String?

    /**
     * @return the MEID associated with this device
     */
    val meid: String?

    /**
     * @return the model name of this device
     */
    val modelName: String?

    /**
     * @return the MSL associated with this device
     */
    val msl: String?

    /**
     * @return the UICC that is paired to this device
     */
    val pairedUicc: UiccInfo?

    /**
     * @return the SKU of this device
     */
    val sku: String?

    /**
     * @return the equipment status of this device.
     *
     * Equipment statuses are:
     * - E - Enabled
     * - D - Disabled
     * - L - Lost, Stolen
     * - F - Fraudulent
     * - P - Disabled due to Unprovisionable State
     */
    val equipmentStatus: String?

    val imei: String?

    fun toJSON(): JSONObject

    override fun toString(): String

    /**
     * The single-letter codes are the equipmentStatus values listed above.
     */
    companion object {

        // Device equipment statuses
        const val DEVICE_ENABLED = "E"
        const val DEVICE_DISABLED = "D"
        const val DEVICE_LOST_STOLEN = "L"
        const val DEVICE_FRAUDULENT = "F"
        const val DEVICE_UNPROVISIONABLE = "P"

        /**
         * Lock states are full phrases rather than codes, so compare them as exact strings.
         */
        const val STATE_LOCKED = "Locked"
        const val STATE_UNLOCKED = "Unlocked International and Domestic"
        const val STATE_INTERNATIONALLY_UNLOCKED = "Unlocked International Only"
    }
}
