package com.evdaro.ms.smf.device

import android.os.Parcelable

import org.json.JSONObject

interface CompatibleSimKitInfo : Parcelable {
    /**
     * A list of available SIM Kits in the BASE SKU package
     */
    fun getSimKitList(): MutableList<SimKitInfo>?

    /**
     * Compatible device's model number.
     *
     * @return The model number
     */
    fun getModelNumber(): String?

    fun toJson(): JSONObject

    /**
     * Implementations must override toString. CompatibleSimKitInfoImpl returns its toJson text.
     */
    override fun toString(): String
}
