package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

/**
 * Internal implementation of an [UsageInfo] instance.
 * To entitle our model POJOs to be used as inter-process communication objects,
 * each of these objects must implement [Parcelable].
 *
 * [Parcelable] implies an implicit constructor parameter that takes a [Parcel] object, as
 * well as an implementation of the `writeToParcel()` method.
 *
 * These impls are also responsible for converting JSON objects into their respective
 * interface instances.
 */
internal class UsageInfoImpl : PropertyStore, UsageInfo {

    /**
     * Every field, counts included, is a String; nothing here parses or checks numeric values.
     */
    override var categoryCode: String? = null
        private set
    override var categoryName: String? = null
        private set
    override var unitOfMeasure: String? = null
        private set
    override var includedUnits: String? = null
        private set
    override var usedUnits: String? = null
        private set
    override var remainingUnits: String? = null
        private set
    override var additionalUsedUnits: String? = null
        private set

    /**
     * Instances come only from fromJsonObject or CREATOR.
     */
    private constructor()

    /**
     * [Parcelable] private constructor for [Parcel] and [.CREATOR].
     */
    private constructor(parcel: Parcel) {
        // Read order must match writeToParcel field for field. All seven are strings, so a swap
        // puts values in the wrong fields without any error.
        categoryCode = parcel.readString()
        categoryName = parcel.readString()
        unitOfMeasure = parcel.readString()
        includedUnits = parcel.readString()
        usedUnits= parcel.readString()
        remainingUnits = parcel.readString()
        additionalUsedUnits = parcel.readString()
    }

    /**
     * With a null dest nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(categoryCode)
        dest?.writeString(categoryName)
        dest?.writeString(unitOfMeasure)
        dest?.writeString(includedUnits)
        dest?.writeString(usedUnits)
        dest?.writeString(remainingUnits)
        dest?.writeString(additionalUsedUnits)
    }

    override fun toJSON(): JSONObject {
        return JSONObject().apply {
            try {
                // Null fields are left out: put with a null value removes the key instead of
                // storing JSON null.
                put(CATEGORY_CODE_KEY, categoryCode)
                put(CATEGORY_NAME_KEY, categoryName)
                put(UNIT_OF_MEASURE_KEY, unitOfMeasure)
                put(INCLUDED_UNITS_KEY, includedUnits)
                put(USED_UNITS_KEY, usedUnits)
                put(REMAINING_UNITS_KEY, remainingUnits)
                put(ADDITIONAL_USED_UNITS_KEY, additionalUsedUnits)
            } catch (ignored: JSONException) {  }
        }
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /* A companion object to take the place of (java) static members */
    companion object {

        // Keys used for JSON (de)serialization
        private const val CATEGORY_CODE_KEY = "categoryCode"
        private const val CATEGORY_NAME_KEY = "categoryName"
        private const val UNIT_OF_MEASURE_KEY = "unitOfMeasure"
        private const val INCLUDED_UNITS_KEY = "includedUnits"
        private const val USED_UNITS_KEY = "usedUnits"
        private const val REMAINING_UNITS_KEY = "remainingUnits"
        private const val ADDITIONAL_USED_UNITS_KEY = "additionalUsedUnits"

        fun fromJsonObject(jsonObject: JSONObject): UsageInfo {
            return UsageInfoImpl().apply {
                // remove consumes each known key from the caller's object. A missing key gives
                // null; a number or JSON null value makes the cast throw ClassCastException. Keys
                // left afterwards go to parseUndefinedKeys.
                categoryCode = jsonObject.remove(CATEGORY_CODE_KEY) as String?
                categoryName = jsonObject.remove(CATEGORY_NAME_KEY) as String?
                unitOfMeasure = jsonObject.remove(UNIT_OF_MEASURE_KEY) as String?
                includedUnits = jsonObject.remove(INCLUDED_UNITS_KEY) as String?
                usedUnits = jsonObject.remove(USED_UNITS_KEY) as String?
                remainingUnits = jsonObject.remove(REMAINING_UNITS_KEY) as String?
                additionalUsedUnits = jsonObject.remove(ADDITIONAL_USED_UNITS_KEY) as String?

                parseUndefinedKeys(jsonObject)
            }
        }

        // ********************************** PARCELABLE ********************************** //
        //
        // E.g., used to send on an intent or a binder (via AIDL).
        //
        //@formatter:off
        @JvmField
        val CREATOR = object : Parcelable.Creator<UsageInfoImpl> {

            override fun createFromParcel(parcel: Parcel): UsageInfoImpl {
                return UsageInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<UsageInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    } // companion
}
