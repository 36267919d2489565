/*
 * Builds a price plan from a JSON object, carries its code and name across Android parcels and
 * writes them back to JSON. fromJsonObject removes the two known keys from the given object and
 * passes the rest to the inherited parseUndefinedKeys.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

class PricePlanInfoImpl private constructor() : PropertyStore(), PricePlanInfo {

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<PricePlanInfoImpl> = object : Parcelable.Creator<PricePlanInfoImpl> {
            override fun createFromParcel(parcel: Parcel) = PricePlanInfoImpl(parcel)

            override fun newArray(size: Int) = arrayOfNulls<PricePlanInfoImpl?>(size)
        }

        private const val codeKey = "code"

        private const val nameKey = "name"

        fun fromJsonObject(jsonObject: JSONObject?) : PricePlanInfo? {

            // A null object yields null, not an empty plan.
            if(jsonObject == null) return null

            val pricePlanInfoImpl = PricePlanInfoImpl()
            // A JSON null and a missing key both give null. Any other value is turned into text,
            // so a numeric code 42 becomes "42" instead of failing a cast.
            pricePlanInfoImpl.code = jsonObject.remove(codeKey)?.takeIf { it != JSONObject.NULL }?.toString()
            pricePlanInfoImpl.name = jsonObject.remove(nameKey)?.takeIf { it != JSONObject.NULL }?.toString()

            pricePlanInfoImpl.parseUndefinedKeys(jsonObject)
            return pricePlanInfoImpl
        }
    }

    override var code : String? = null
        private set

    override var name : String? = null
        private set

    private constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        name = parcel.readString()
    }

    /**
     * Writes code, then name, the same order in which the parcel constructor reads them.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(code)
        dest?.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Null fields produce no key. A JSONException returns whatever was added before it.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(codeKey, code)
            jsonObject.put(nameKey, name)
        } catch (e: JSONException) {}
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }
}
