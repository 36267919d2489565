/*
 * Holds a device's identifiers, lock and equipment state and paired UICC, and carries them through
 * Parcels and JSON. fromJsonObject removes each known key from the caller's object into the
 * properties, then hands whatever is left to parseUndefinedKeys. The parcel constructor and
 * writeToParcel must use the same field order, and toJSON writes the known keys back.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

class DeviceInfoImpl private constructor() : PropertyStore(), DeviceInfo {

    override var meid: String? = null
        private set

    override var modelName: String? = null
        private set

    override var pairedUicc: UiccInfo? = null
        private set

    override var sku: String? = null
        private set

    override var lockStatus: String? = null
        private set

    override var defaultBrand: String? = null
        private set

    override var financialEligibilityDate: String? = null
        private set

    /**
     * This is a read-only view of mEquipmentStatus, which is filled from the parcel or from the
     * JSON key deviceStatus, not equipmentStatus.
     */
    override val equipmentStatus: String?
        get() = mEquipmentStatus

    override var imei: String? = null
        private set

    override var msl: String? = null
        private set

    private var mEquipmentStatus: String? = null

    /**
     * Fields are read in exactly the order writeToParcel writes them, which differs from the
     * declaration order; reordering either side alone shifts every later value into the wrong
     * property.
     */
    private constructor(parcel: Parcel) : this() {
        defaultBrand = parcel.readString()
        financialEligibilityDate = parcel.readString()
        meid = parcel.readString()
        modelName = parcel.readString()
        msl = parcel.readString()
        // UiccInfo's class loader is passed so the parcel can resolve the UICC's concrete
        // Parcelable class.
        pairedUicc = parcel.readParcelable(UiccInfo::class.java.classLoader)
        sku = parcel.readString()
        mEquipmentStatus = parcel.readString()
        imei = parcel.readString()
        lockStatus = parcel.readString()
    }

    /**
     * A null dest makes every write a no-op, so nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(defaultBrand)
        dest?.writeString(financialEligibilityDate)
        dest?.writeString(meid)
        dest?.writeString(modelName)
        dest?.writeString(msl)
        dest?.writeParcelable(pairedUicc, flags)
        dest?.writeString(sku)
        dest?.writeString(mEquipmentStatus)
        dest?.writeString(imei)
        dest?.writeString(lockStatus)
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put(DEFAULT_BRAND_KEY, defaultBrand)
            json.put(FINANCIAL_ELIGIBILITY_DATE_KEY, financialEligibilityDate)
            // lockStatus and the equipment status are written as stored; nothing checks them
            // against the DeviceInfo constants.
            json.put(LOCK_STATUS_KEY, lockStatus)
            json.put(DEVICE_STATUS_KEY, mEquipmentStatus)
            json.put(MEID_KEY, meid)
            json.put(MODEL_NAME_KEY, modelName)
            json.put(MSL_KEY, msl)
            // A null pairedUicc puts null, which org.json treats as removing the key, so the key
            // is absent rather than JSON null.
            json.put(PAIRED_UICC_KEY, pairedUicc?.toJSON())
            json.put(SKU_KEY, sku)
            json.put(IMEI_KEY, imei)
        } catch (e: JSONException) {
            // swallow
        }

        return json
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    companion object {

        // @formatter:off
        // keys
        private const val MEID_KEY = "meid"
        private const val MODEL_NAME_KEY = "modelName"
        private const val SKU_KEY = "sku"
        private const val DEFAULT_BRAND_KEY = "defaultBrand"
        private const val LOCK_STATUS_KEY = "lockStatus"
        private const val FINANCIAL_ELIGIBILITY_DATE_KEY = "financialEligibilityDate"
        private const val MSL_KEY = "msl"
        private const val PAIRED_UICC_KEY = "pairedUicc"
        private const val DEVICE_STATUS_KEY = "deviceStatus"
        private const val IMEI_KEY = "imei"
        // @formatter:on

        @JvmField
        val CREATOR: Parcelable.Creator<DeviceInfoImpl> = object : Parcelable.Creator<DeviceInfoImpl> {
            override fun createFromParcel(parcel: Parcel): DeviceInfoImpl {
                return DeviceInfoImpl(parcel)
            }

            // Returns an all-null array of the requested size for Parcelable array reads.
            override fun newArray(size: Int): Array<DeviceInfoImpl?> = arrayOfNulls(size)
        }

        fun fromJsonObject(jsonObject: JSONObject?): DeviceInfo? {
            if (jsonObject == null) {
                return null
            }

            val deviceInfo = DeviceInfoImpl()
            // The cast to String? turns a missing key into null, but a value of another type
            // throws ClassCastException.
            deviceInfo.defaultBrand = jsonObject.remove(DEFAULT_BRAND_KEY) as String?
            deviceInfo.financialEligibilityDate =
                jsonObject.remove(FINANCIAL_ELIGIBILITY_DATE_KEY) as String?
            deviceInfo.lockStatus = jsonObject.remove(LOCK_STATUS_KEY) as String?
            deviceInfo.meid = jsonObject.remove(MEID_KEY) as String?
            deviceInfo.modelName = jsonObject.remove(MODEL_NAME_KEY) as String?
            deviceInfo.msl = jsonObject.remove(MSL_KEY) as String?
            deviceInfo.sku = jsonObject.remove(SKU_KEY) as String?
            deviceInfo.pairedUicc = UiccInfoImpl.fromJsonObject(
                jsonObject.remove(PAIRED_UICC_KEY) as JSONObject?
            )

            // This is stored in the backing field because equipmentStatus has no setter, and it is
            // removed before parseUndefinedKeys so that call sees only unrecognized keys.
            deviceInfo.mEquipmentStatus = jsonObject.remove(DEVICE_STATUS_KEY) as String?

            deviceInfo.imei = jsonObject.remove(IMEI_KEY) as String?

            deviceInfo.parseUndefinedKeys(jsonObject)

            return deviceInfo
        }
    }
}
