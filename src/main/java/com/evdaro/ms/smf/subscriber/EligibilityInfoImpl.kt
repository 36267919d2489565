/*
 * Builds an eligibility result from a JSON object, carries it across Android parcels and writes it
 * back to JSON. fromJsonObject removes each known key from the given object, so the caller's
 * object is changed, and hands the keys that remain to the inherited parseUndefinedKeys. Every
 * setter is private, so values come only from fromJsonObject or the parcel constructor.
 * writeToParcel must write the fields in exactly the order that constructor reads them.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

class EligibilityInfoImpl private constructor() : PropertyStore(), EligibilityInfo {

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<EligibilityInfoImpl> = object : Parcelable.Creator<EligibilityInfoImpl> {
            override fun createFromParcel(parcel: Parcel) = EligibilityInfoImpl(parcel)

            override fun newArray(size: Int) = arrayOfNulls<EligibilityInfoImpl?>(size)
        }

        private const val ptnKey = "ptn"

        private const val naiKey = "nai"

        private const val zipcodeKey = "zipcode"

        private const val sessionIdKey = "sessionId"

        private const val timeToLiveKey = "timeToLive"

        private const val remainingBalanceKey = "remainingBalance"

        private const val prepaidMonthlyKey = "prepaidMonthly"

        fun fromJsonObject(eligibilityInfo: JSONObject) : EligibilityInfo {
            val eligibilityInfoImpl = EligibilityInfoImpl()
            // Optional strings that are absent come out null. sessionId is required: a missing key
            // yields null, and the non-null cast to String then throws.
            eligibilityInfoImpl.ptn = eligibilityInfo.remove(ptnKey) as String?
            eligibilityInfoImpl.nai = eligibilityInfo.remove(naiKey) as String?
            eligibilityInfoImpl.zipcode = eligibilityInfo.remove(zipcodeKey) as String?

            eligibilityInfoImpl.sessionId = eligibilityInfo.remove(sessionIdKey) as String

            // If timeToLive is absent the field keeps 0. Any JSON number is truncated to a long,
            // so 3600.9 becomes 3600.
            if (eligibilityInfo.has(timeToLiveKey)) {
                eligibilityInfoImpl.timeToLive = (eligibilityInfo.remove(timeToLiveKey) as Number).toLong()
            }

            // remainingBalance is read only when prepaidMonthly is present. With prepaidMonthly
            // but no balance, the field becomes 0.0. A balance without prepaidMonthly leaves the
            // field null, and the remainingBalance key stays in the object for parseUndefinedKeys.
            if (eligibilityInfo.has(prepaidMonthlyKey)) {
                eligibilityInfoImpl.prepaidMonthly = eligibilityInfo.remove(prepaidMonthlyKey) as String

                if (eligibilityInfo.has(remainingBalanceKey)) {
                    eligibilityInfoImpl.remainingBalance = (eligibilityInfo.remove(remainingBalanceKey) as Number).toDouble()
                }
                else {
                    eligibilityInfoImpl.remainingBalance = 0.0
                }
            }

            eligibilityInfoImpl.parseUndefinedKeys(eligibilityInfo)
            return eligibilityInfoImpl
        }
    }

    override var ptn : String? = null
        private set

    override var nai : String? = null
        private set

    override var zipcode : String? = null
        private set

    override var sessionId : String? = null
        private set

    override var timeToLive : Long = 0
        private set

    /**
     * This field is null unless the source JSON had prepaidMonthly, or a parcel carried a value.
     */
    override var remainingBalance : Double? = null
        private set

    override var prepaidMonthly : String? = null
        private set

    private constructor(parcel: Parcel) : this() {
        ptn = parcel.readString()
        nai = parcel.readString()
        zipcode = parcel.readString()
        sessionId = parcel.readString()
        timeToLive = parcel.readLong()
        // The balance is written as a nullable value, so a null balance stays null after a parcel
        // round trip.
        remainingBalance = parcel.readValue(Double::class.java.classLoader) as Double?
        prepaidMonthly = parcel.readString()
    }

    /**
     * A null destination writes nothing at all. Each write must follow the read order of the
     * parcel constructor.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(ptn)
        dest?.writeString(nai)
        dest?.writeString(zipcode)
        dest?.writeString(sessionId)
        dest?.writeLong(timeToLive)
        // always written so the reading constructor stays aligned
        dest?.writeValue(remainingBalance)
        dest?.writeString(prepaidMonthly)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * JSONObject.put with a null value stores no key, so null fields are left out of the output. A
     * JSONException stops the filling early, and the method returns the keys written before it.
     */
    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(ptnKey, ptn)
            jsonObject.put(naiKey, nai)
            jsonObject.put(zipcodeKey, zipcode)
            jsonObject.put(sessionIdKey, sessionId)
            jsonObject.put(timeToLiveKey, timeToLive)
            jsonObject.put(remainingBalanceKey, remainingBalance)
            jsonObject.put(prepaidMonthlyKey, prepaidMonthly)
        } catch (e: JSONException) {}
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }
}
