package com.evdaro.ms.smf.device

import android.os.Parcelable

import org.json.JSONObject

/**
 * Add Foreign Device Info
 *
 */
interface AddForeignDeviceInfo : Parcelable {
    /**
     * Response reason code
     *
     * @return The reason code, 0 if none was given
     */
    val reasonCode: Int

    /**
     * Response reason description
     *
     * @return The reason description
     */
    val reasonDescription: String?

    /**
     * Compatible device's model number
     *
     * @return The model number
     */
    val modelNumber: String?

    fun toJson(): JSONObject

    /**
     * Implementations must override toString. AddForeignDeviceInfoImpl returns its toJson text.
     */
    override fun toString(): String
}
