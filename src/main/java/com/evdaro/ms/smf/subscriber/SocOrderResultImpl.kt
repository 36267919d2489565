/*
 * Holds one SOC order result, built either from a JSON object or from a Parcel, and turns it back
 * into JSON or a parcel. fromJsonObject removes the five known keys from the caller's JSONObject
 * and hands the leftover entries to parseUndefinedKeys, so the passed object is changed. The
 * setters are private, so values are fixed once built.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

internal class SocOrderResultImpl : PropertyStore, SocOrderResult {
    
    override var subscriberId: String? = null
        private set
    override var socCode: String = ""
        private set
    override var recurringCharge: String? = null
        private set
    override var startDate: String? = null
        private set
    override var expirationDate: String? = null
        private set

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SocOrderResultImpl> = object : Parcelable.Creator<SocOrderResultImpl> {
            override fun createFromParcel(parcel: Parcel): SocOrderResultImpl {
                return SocOrderResultImpl(parcel)
            }

            override fun newArray(size: Int): Array<SocOrderResultImpl?> {
                return arrayOfNulls(size)
            }

        }
        
        

        private const val SUBSCRIBER_ID_KEY = "subscriberId"
        private const val SOC_CODE_KEY = "socCode"
        private const val RECURRING_CHARGE_KEY = "recurringCharge"
        private const val START_DATE_KEY = "startDate"
        private const val EXPIRATION_DATE_KEY = "expirationDate"

        fun fromJsonObject(jsonObject: JSONObject): SocOrderResult {
            val result = SocOrderResultImpl()
            // Each optional key must hold a String or be absent. Any other value, including
            // JSONObject.NULL, makes the cast throw.
            result.expirationDate = jsonObject.remove(EXPIRATION_DATE_KEY) as String?
            result.recurringCharge = jsonObject.remove(RECURRING_CHARGE_KEY) as String?
            result.socCode = jsonObject.remove(SOC_CODE_KEY) as String
            result.startDate = jsonObject.remove(START_DATE_KEY) as String?
            result.subscriberId = jsonObject.remove(SUBSCRIBER_ID_KEY) as String?

            result.parseUndefinedKeys(jsonObject)

            return result
        }
    }

    private constructor(parcel: Parcel) {
        // Read order must match writeToParcel field for field, or values land in the wrong
        // properties.
        subscriberId = parcel.readString()
        // A null string read back becomes "", which keeps socCode non-null.
        socCode = parcel.readString() ?: ""
        recurringCharge = parcel.readString()
        startDate = parcel.readString()
        expirationDate = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // With a null dest, nothing is written.
        dest?.writeString(subscriberId)
        dest?.writeString(socCode)
        dest?.writeString(recurringCharge)
        dest?.writeString(startDate)
        dest?.writeString(expirationDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    private constructor()

    override fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            // Putting a null value removes the key, so null fields are left out of the output.
            json.put(EXPIRATION_DATE_KEY, expirationDate)
            json.put(RECURRING_CHARGE_KEY, recurringCharge)
            json.put(SOC_CODE_KEY, socCode)
            json.put(START_DATE_KEY, startDate)
            json.put(SUBSCRIBER_ID_KEY, subscriberId)
        } catch (e: JSONException) { }

        return json
    }

    override fun toString(): String {
        return toJSON().toString()
    }
}
