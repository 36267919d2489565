/*
 * Carries a subscriber's ICCID and IMSI, restored either from a Parcel through CREATOR or from
 * JSON through fromJsonObject; toJSON and toString write the two values back under the same keys.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

class UiccInfoImpl private constructor(): PropertyStore(), UiccInfo {
    override var iccid: String? = null
        private set
    override var imsi: String? = null
        private set

    override fun describeContents() = 0

    /**
     * Field order must match the Parcel constructor, which reads iccid and then imsi.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(iccid)
        dest?.writeString(imsi)
    }

    override fun toJSON() : JSONObject {
        val obj = JSONObject()
        try {
            // A null iccid or imsi leaves its key out, since org.json put with a null value
            // removes the mapping.
            obj.put(iccidKey, iccid)
            obj.put(imsiKey, imsi)
        } catch (e: JSONException) {}

        return obj
    }

    override fun toString() : String = toJSON().toString()

    private constructor(parcel: Parcel): this() {
        iccid = parcel.readString()
        imsi = parcel.readString()
    }

    companion object {
        private const val iccidKey = "iccid"
        private const val imsiKey = "imsi"

        @JvmField
        val CREATOR: Parcelable.Creator<UiccInfoImpl> = object: Parcelable.Creator<UiccInfoImpl> {
            override fun createFromParcel(parcel: Parcel): UiccInfoImpl = UiccInfoImpl(parcel)
            override fun newArray(size: Int): Array<out UiccInfoImpl?> = arrayOfNulls(size)
        }

        fun fromJsonObject(jsonObject: JSONObject?): UiccInfo? {
            if (jsonObject == null) {
                return null
            }
            val uiccInfo = UiccInfoImpl()
            // Each remove takes its key out of jsonObject, so parseUndefinedKeys receives only the
            // keys other than iccid and imsi.
            uiccInfo.iccid = jsonObject.remove(iccidKey) as String?
            uiccInfo.imsi = jsonObject.remove(imsiKey) as String?
            uiccInfo.parseUndefinedKeys(jsonObject)
            return uiccInfo
        }
    }
}
