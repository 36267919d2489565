package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * The information of the sim card of the current device.
 */
interface UiccInfo : Parcelable {

    /**
     * Gets the ICCID for the current subscriber.
     */
    val iccid: String?

    /**
     * Gets the IMSI for the current subscriber.
     */
    val imsi: String?

    /**
     * Serializes the UiccInfo to a JSONObject
     * @return the object that is equivalent to the UiccInfo
     */
    fun toJSON(): JSONObject

    /**
     * Serializes the UiccInfo to a JSON-formatted String.
     * @return the String that is equivalent to the UiccInfo
     */
    override fun toString(): String
}
