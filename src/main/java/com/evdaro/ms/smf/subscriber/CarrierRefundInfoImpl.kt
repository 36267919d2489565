/*
 * Holds a carrier refund's transaction id, read from a JSON object, carried across Android parcels
 * and written back to JSON. fromJsonObject takes out the one known key and passes the rest to the
 * inherited parseUndefinedKeys. writeToParcel writes only the transaction id.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

class CarrierRefundInfoImpl private constructor() : PropertyStore(), CarrierRefundInfo {

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<CarrierRefundInfoImpl> = object : Parcelable.Creator<CarrierRefundInfoImpl> {
            override fun createFromParcel(parcel: Parcel) = CarrierRefundInfoImpl(parcel)

            override fun newArray(size: Int) = arrayOfNulls<CarrierRefundInfoImpl?>(size)
        }

        private const val transactionIdKey = "transactionId"

        /**
         * Removes transactionId from the caller's object, so that object is changed. A missing key
         * gives null, and every other key goes to parseUndefinedKeys.
         */
        fun fromJsonObject(carrierRefundInfo: JSONObject) : CarrierRefundInfo {
            val carrierRefundInfoImpl = CarrierRefundInfoImpl()
            carrierRefundInfoImpl.transactionId = carrierRefundInfo.remove(transactionIdKey) as String?
            carrierRefundInfoImpl.parseUndefinedKeys(carrierRefundInfo)
            return carrierRefundInfoImpl
        }
    }

    override var transactionId : String? = null
        private set

    private constructor(parcel: Parcel) : this() {
        transactionId = parcel.readString()
    }

    /**
     * A null destination writes nothing. The single string written here must match the one read in
     * the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(transactionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(transactionIdKey, transactionId)
        } catch (e: JSONException) {}
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }
}
