package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import kotlin.jvm.JvmField

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of AddForeignDeviceInfo interface
 */
class AddForeignDeviceInfoImpl private constructor(): PropertyStore(),
    AddForeignDeviceInfo {
    override var reasonCode: Int = 0
        private set
    override var reasonDescription: String? = null
        private set
    override var modelNumber: String? = null
        private set

    /**
     * The read order must match writeToParcel: the int first, then reasonDescription, then
     * modelNumber.
     */
    private constructor(parcel: Parcel) : this() {
        reasonCode = parcel.readInt()
        reasonDescription = parcel.readString()
        modelNumber = parcel.readString()
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     * [.PARCELABLE_WRITE_RETURN_VALUE].
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // This order sets the parcel layout. With a null dest, nothing is written.
        dest?.writeInt(reasonCode)
        dest?.writeString(reasonDescription)
        dest?.writeString(modelNumber)
    }

    /**
     * Generate this object from a [JSONObject] instance
     *
     * @return An [JSONObject] instance containing the properties of this object
     */
    override fun toJson(): JSONObject {

        return JSONObject().apply {
            // JSONObject.put with a null value removes the key, so a null description or model
            // number is left out. A JSONException is swallowed and the partly filled object is
            // returned.
            try {
                put(reasonCodeKey, reasonCode)
                put(reasonDescriptionKey, reasonDescription)
                put(modelNumberKey, modelNumber)
            }
            catch(e: JSONException) { }
        }
    }

    /**
     * Returns a string representation of the object. In general, the `toString` method
     * returns a string that "textually represents" this object. The result should
     * be a concise but informative representation that is easy for a person to read.
     * It is recommended that all subclasses override this method.
     *
     *
     * The `toString` method for class `Object`
     * returns a string consisting of the name of the class of which the object is an
     * instance, the at-sign character `'@'`, and the unsigned hexadecimal representation
     * of the hash code of the object. In other words, this method returns a string equal
     * to the value of:
     *
     * getClass().getName() + '@' + Integer.toHexString(hashCode())
     *
     *
     * @return  a string representation of the object.
     */
    override fun toString(): String {
        // For example, {"reasonCode":0} when both strings are null.
        return toJson().toString()
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of [.writeToParcel],
     * the return value of this method must include the
     * [.CONTENTS_FILE_DESCRIPTOR] bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private const val reasonCodeKey = "reasonCode"
        private const val reasonDescriptionKey = "reasonDescription"
        private const val modelNumberKey = "modelNumber"

        /**
         * Factory method for creating an [AddForeignDeviceInfo] implementation
         * from json object
         *
         * @param jsonObject A [JSONObject] instance containing json data for the object
         */
        fun fromJsonObject(jsonObject: JSONObject?): AddForeignDeviceInfo? {
            // A null input gives null. remove takes the known keys out of the caller's object.
            return jsonObject?.let {
                AddForeignDeviceInfoImpl().apply {
                    // The code may arrive as a JSON number or a JSON string: 12 or "12" gives 12,
                    // and a missing key gives 0. Non-digit text throws NumberFormatException.
                    reasonCode = it.remove(reasonCodeKey)?.let { v -> (v as? Number)?.toInt() ?: (v as String).toInt() } ?: 0
                    reasonDescription = it.remove(reasonDescriptionKey) as String?
                    modelNumber = it.remove(modelNumberKey) as String?
                }
            }
        }

        /** Parcelable creator  */
        @JvmField
        val CREATOR: Parcelable.Creator<AddForeignDeviceInfoImpl> = object :
            Parcelable.Creator<AddForeignDeviceInfoImpl> {
            // Reads in the field order used by writeToParcel.
            override fun createFromParcel(parcel: Parcel): AddForeignDeviceInfoImpl =
                AddForeignDeviceInfoImpl(parcel)

            override fun newArray(size: Int): Array<AddForeignDeviceInfoImpl?> = arrayOfNulls(size)
        }
    }
}
