/*
 * Wraps an optional SocInfo for a promotion and converts it between JSON, a Parcel and JSON text.
 * fromJsonObject removes the "soc" object from the given JSONObject, parses it through
 * SocInfoImpl, and passes the remaining keys to parseUndefinedKeys. The parcel path carries only
 * soc, and toJSON writes only soc.
 */
package com.evdaro.ms.smf.subscriber

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
internal class PromotionInfoImpl: PropertyStore, PromotionInfo {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromotionInfoImpl> = object : Parcelable.Creator<PromotionInfoImpl> {
            override fun createFromParcel(parcel: Parcel): PromotionInfoImpl {
                return PromotionInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<PromotionInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Modifies the caller's object: "soc" is removed before the leftover keys are handed on.
         */
        fun fromJsonObject(jsonObject: JSONObject): PromotionInfoImpl {
            val promotionInfo = PromotionInfoImpl()

            promotionInfo.soc = SocInfoImpl.fromJsonObject(jsonObject.remove(SOC_KEY) as JSONObject?)
            promotionInfo.parseUndefinedKeys(jsonObject)

            return promotionInfo
        }

        private const val SOC_KEY = "soc"
    }

    override var soc: SocInfo? = null
        private set

    private constructor(): super()
    /**
     * This constructor is public while the no-argument one is private, so outside code can build
     * an instance only from JSON or a Parcel.
     */
    constructor(parcel: Parcel): this() {
        soc = parcel.readParcelable(SocInfo::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(soc, flags)
    }

    /**
     * A null soc is stored as no key, giving {}.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(SOC_KEY, soc?.toJSON())
        }
        catch (e: JSONException) {
            // return whatever was added before the failure
        }
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0;
    }


}
