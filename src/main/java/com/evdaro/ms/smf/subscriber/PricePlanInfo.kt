/*
 * Declares a parcelable price plan with an optional code and name, plus a JSON form.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

interface PricePlanInfo : Parcelable{

    val code : String?

    val name : String?

    fun toJSON(): JSONObject

    override fun toString() : String
}
