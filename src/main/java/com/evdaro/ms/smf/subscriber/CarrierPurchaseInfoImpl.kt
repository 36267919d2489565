/*
 * Holds a purchase result built from the "data" object of the purchase response, or rebuilt from a
 * Parcel. fromJsonObject takes out the known keys and hands the remaining entries to
 * parseUndefinedKeys. The Parcel constructor and writeToParcel must keep the same field order, and
 * toJSON feeds toString.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

internal class CarrierPurchaseInfoImpl private constructor() : PropertyStore(), CarrierPurchaseInfo {

    override var transactionId: String? = null
        private set

    override var subscriptionId: String? = null
        private set

    /**
     * Reads in the order writeToParcel writes: transactionId, then subscriptionId.
     */
    constructor(`in`: Parcel) : this() {
        transactionId = `in`.readString()
        subscriptionId = `in`.readString()
    }

    /**
     * With a null dest nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(transactionId)
        dest?.writeString(subscriptionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * org.json put with a null value removes the key, so a null id is left out of the output.
     */
    override fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put(TRANSACTION_ID_KEY, transactionId)
            json.put(SUBSCRIPTION_ID_KEY, subscriptionId)
        } catch (e: JSONException) {
        }

        return json
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    companion object {

        private val TRANSACTION_ID_KEY = "transactionId"
        private val SUBSCRIPTION_ID_KEY = "subscriptionId"


        @JvmField
        val CREATOR: Parcelable.Creator<CarrierPurchaseInfoImpl> = object : Parcelable.Creator<CarrierPurchaseInfoImpl> {
            override fun createFromParcel(`in`: Parcel): CarrierPurchaseInfoImpl {
                return CarrierPurchaseInfoImpl(`in`)
            }

            override fun newArray(size: Int): Array<CarrierPurchaseInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A missing key gives null; a JSON null or non-string value makes the as String? cast
         * throw ClassCastException.
         */
        fun fromJsonObject(json: JSONObject): CarrierPurchaseInfo {
            val instance = CarrierPurchaseInfoImpl()
            instance.transactionId = json.remove(TRANSACTION_ID_KEY) as String?
            instance.subscriptionId = json.remove(SUBSCRIPTION_ID_KEY) as String?
            instance.parseUndefinedKeys(json)
            return instance
        }
    }
}
