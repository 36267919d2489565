/*
 * Parcelable contract exposing an optional SocInfo and its JSON and string forms.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

interface PromotionInfo: Parcelable {
    val soc: SocInfo?

    fun toJSON(): JSONObject?
    override fun toString(): String
}
