/*
 * Represents one subscriber's account record and converts it between JSON and Android Parcel form.
 * fromJsonObject builds an instance from a JSONObject and hands the nested device, price plan and
 * UICC objects to their own fromJsonObject factories. The private Parcel constructor and
 * writeToParcel must read and write the fields in the same order, because a Parcel carries no
 * field names. toJSON writes the fields back to JSON and relies on the nested objects' own toJSON,
 * and toString returns that JSON text.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import com.evdaro.ms.smf.device.DeviceInfo
import com.evdaro.ms.smf.device.DeviceInfoImpl
import com.evdaro.ms.smf.device.UiccInfo
import com.evdaro.ms.smf.device.UiccInfoImpl
import org.json.JSONException
import org.json.JSONObject

class SubscriberInfoImpl private constructor() : PropertyStore(), SubscriberInfo {
    companion object {

        private const val KEY_SUBSCRIBER_ID = "subscriberId"
        private const val KEY_BRAND = "brand"
        private const val KEY_ACCOUNT_STATUS = "accountStatus"
        private const val KEY_ACCOUNT_TYPE = "accountType"
        private const val KEY_ACCOUNT_SUBTYPE = "accountSubtype"
        private const val KEY_LIFELINE_EXPIRATION_DATE = "lifelineExpirationDate"
        private const val KEY_ACCOUNT_INTERRUPTED = "accountInterrupted"
        private const val KEY_STATUS = "status"
        private const val KEY_MDN = "mdn"
        private const val KEY_NAI = "nai"
        private const val KEY_VBS_ID = "vbsId"
        private const val KEY_DEVICE = "device"
        private const val KEY_PRICE_PLAN = "pricePlan"
        private const val KEY_UICC = "uicc"

        /**
         * Android looks up this field by name to rebuild instances on the receiving side of a
         * Parcel, so it must stay a JvmField named CREATOR.
         */
        @JvmField val CREATOR: Parcelable.Creator<SubscriberInfoImpl> = object : Parcelable.Creator<SubscriberInfoImpl> {
            override fun createFromParcel(parcel: Parcel): SubscriberInfoImpl {
                return SubscriberInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<SubscriberInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Each known key is removed from the caller's JSONObject, so the object passed in is
         * changed. Only the leftover, unknown keys reach parseUndefinedKeys at the end. A key
         * whose value has the wrong type, such as a number under "mdn", throws ClassCastException
         * from the cast.
         */
        fun fromJsonObject(jsonObject: JSONObject): SubscriberInfo {
            val subscriberInfoImpl = SubscriberInfoImpl()
            subscriberInfoImpl.accountStatus = jsonObject.remove(KEY_ACCOUNT_STATUS) as String?
            subscriberInfoImpl.brand = jsonObject.remove(KEY_BRAND) as String?
            subscriberInfoImpl.status = jsonObject.remove(KEY_STATUS) as String?
            subscriberInfoImpl.subscriberId = jsonObject.remove(KEY_SUBSCRIBER_ID) as String?

            if (jsonObject.has(KEY_ACCOUNT_INTERRUPTED)) {
                // The has check comes first because the cast is to non-null Boolean, and a missing
                // key would make remove return null. If the key is absent, the flag stays false.
                subscriberInfoImpl.isAccountInterrupted = jsonObject.remove(KEY_ACCOUNT_INTERRUPTED) as Boolean
            }

            subscriberInfoImpl.mdn = jsonObject.remove(KEY_MDN) as String?
            subscriberInfoImpl.nai = jsonObject.remove(KEY_NAI) as String?
            subscriberInfoImpl.deviceInfo = DeviceInfoImpl.fromJsonObject(jsonObject.remove(KEY_DEVICE) as JSONObject?)
            subscriberInfoImpl.pricePlanInfo = PricePlanInfoImpl.fromJsonObject(jsonObject.remove(KEY_PRICE_PLAN) as JSONObject?)
            subscriberInfoImpl.uiccInfo = UiccInfoImpl.fromJsonObject(jsonObject.remove(KEY_UICC) as JSONObject?)
            subscriberInfoImpl.vbsId = jsonObject.remove(KEY_VBS_ID) as String?
            subscriberInfoImpl.accountType = jsonObject.remove(KEY_ACCOUNT_TYPE) as String?
            subscriberInfoImpl.accountSubtype = jsonObject.remove(KEY_ACCOUNT_SUBTYPE) as String?
            subscriberInfoImpl.lifelineExpirationDate = jsonObject.remove(KEY_LIFELINE_EXPIRATION_DATE) as String?
            subscriberInfoImpl.parseUndefinedKeys(jsonObject)
            return subscriberInfoImpl
        }
    }

    override var uiccInfo: UiccInfo? = null
        private set
    override var subscriberId: String? = null
        private set
    override var status: String? = null
        private set
    override var accountStatus: String? = null
        private set
    override var brand: String? = null
        private set
    override var mdn: String? = null
        private set
    override var nai: String? = null
        private set
    override var vbsId: String? = null
        private set
    override var deviceInfo: DeviceInfo? = null
        private set
    override var pricePlanInfo: PricePlanInfo? = null
        private set
    override var isAccountInterrupted = false
        private set
    override var accountType: String? = null
        private set
    override var accountSubtype: String? = null
        private set
    override var lifelineExpirationDate: String? = null
        private set


    /**
     * The read order must match writeToParcel exactly. For example, uiccInfo is written last, so
     * it is also read last, even though it is declared first. Adding a field means adding it at
     * the same position in both methods.
     */
    private constructor(parcel: Parcel) : this() {
        subscriberId = parcel.readString()
        status = parcel.readString()
        accountStatus = parcel.readString()
        brand = parcel.readString()
        mdn = parcel.readString()
        nai = parcel.readString()
        vbsId = parcel.readString()
        // Each nested object is read with its interface's class loader and cast back to that
        // interface. This works only if the implementation written into the Parcel is itself
        // Parcelable.
        deviceInfo = parcel.readParcelable<Parcelable>(DeviceInfo::class.java.getClassLoader()) as DeviceInfo?
        pricePlanInfo = parcel.readParcelable<Parcelable>(PricePlanInfo::class.java.getClassLoader()) as PricePlanInfo?
        isAccountInterrupted = parcel.readInt() != 0
        accountType = parcel.readString()
        accountSubtype = parcel.readString()
        lifelineExpirationDate = parcel.readString()
        uiccInfo = parcel.readParcelable<Parcelable>(UiccInfo::class.java.getClassLoader()) as UiccInfo?
    }

    /**
     * When dest is null, every write is skipped and nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(subscriberId)
        dest?.writeString(status)
        dest?.writeString(accountStatus)
        dest?.writeString(brand)
        dest?.writeString(mdn)
        dest?.writeString(nai)
        dest?.writeString(vbsId)
        // The nested objects are cast to Parcelable, so an implementation that is not Parcelable
        // throws ClassCastException here.
        dest?.writeParcelable(deviceInfo as Parcelable?, flags)
        dest?.writeParcelable(pricePlanInfo as Parcelable?, flags)
        dest?.writeInt(if (isAccountInterrupted) 1 else 0)
        dest?.writeString(accountType)
        dest?.writeString(accountSubtype)
        dest?.writeString(lifelineExpirationDate)
        dest?.writeParcelable(uiccInfo as Parcelable?, flags)
    }

    /**
     * Returns 0, meaning the content carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * With org.json, putting a null value removes the key, so null fields and missing nested
     * objects are left out of the result rather than written as JSON null. isAccountInterrupted is
     * always present.
     */
    override fun toJSON(): JSONObject {
        val json = JSONObject()

        // If a put throws, the keys after it are skipped and the object built so far is still
        // returned.
        try {
            json.put(KEY_SUBSCRIBER_ID, subscriberId)
            json.put(KEY_BRAND, brand)
            json.put(KEY_ACCOUNT_STATUS, accountStatus)
            json.put(KEY_ACCOUNT_TYPE, accountType)
            json.put(KEY_ACCOUNT_SUBTYPE, accountSubtype)
            json.put(KEY_LIFELINE_EXPIRATION_DATE, lifelineExpirationDate)
            json.put(KEY_ACCOUNT_INTERRUPTED, isAccountInterrupted)
            json.put(KEY_STATUS, status)
            json.put(KEY_MDN, mdn)
            json.put(KEY_NAI, nai)
            json.put(KEY_VBS_ID, vbsId)
            json.put(KEY_DEVICE, deviceInfo?.toJSON())
            json.put(KEY_UICC, uiccInfo?.toJSON())
            json.put(KEY_PRICE_PLAN, pricePlanInfo?.toJSON())
        } catch (e: JSONException) {
            // for whatever reason, can't put value into json object
        }

        return json
    }

    /**
     * The text is the JSON form, so it includes every non-null field.
     */
    override fun toString(): String {
        return toJSON().toString()
    }
}
