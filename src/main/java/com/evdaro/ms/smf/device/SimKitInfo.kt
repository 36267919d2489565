package com.evdaro.ms.smf.device

import android.os.Parcelable
import org.json.JSONObject

/**
 * The information of the sim card of the current device.
 */
interface SimKitInfo : Parcelable {

    /**
     * The kit model information on the current sim card.
     */
    val kitModel: String?

    /**
     * The part number information on the current sim card.
     */
    val partNumber: String?

    /**
     * The priority of the current sim card.
     */
    val simPriority: Int

    /**
     * The SIM letter id information on the current sim card.
     */
    val simLetterId: String?

    /**
     * Serializes the sim kit information to a JSONObject
     * @return the object that is equivalent to the sim kit information
     */
    fun toJson() : JSONObject

    /**
     * Serializes the sim kit information to a JSON-formatted String.
     * @return the String that is equivalent to the sim kit information
     */
    override fun toString(): String
}
