package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable

import com.evdaro.ms.smf.PropertyStore

import kotlin.jvm.JvmField

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compatible SIM Kit Info
 */
class CompatibleSimKitInfoImpl private constructor() : PropertyStore(),
    CompatibleSimKitInfo {
    private var modelNumber: String? = null
    private var simKitList: MutableList<SimKitInfo>? = null

    /**
     * The read order must match writeToParcel: modelNumber, then the list. A list written as null
     * reads back as an empty list, never null.
     */
    private constructor(parcel: Parcel) : this() {
        modelNumber = parcel.readString()
        simKitList = mutableListOf<SimKitInfo>().also {
            // The SimKitInfo class loader is passed so the list elements can be rebuilt in this
            // process.
            parcel.readList(it, SimKitInfo::class.java.classLoader)
        }
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     * [.PARCELABLE_WRITE_RETURN_VALUE].
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(modelNumber)
        dest?.writeList(simKitList)
    }

    /**
     * Generate this object from a [JSONObject] instance
     *
     * @return An [JSONObject] instance containing the properties of this object
     */
    override fun toJson(): JSONObject {

        return JSONObject().apply {
            try {
                // A null modelNumber removes the key, so it is left out of the output.
                put(modelNumberKey, modelNumber)
                // A null list leaves out the simKitList key; an empty list gives [].
                simKitList?.let {
                    val sims = JSONArray()
                    for (sim in it ) {
                        val json = sim.toJson()
                        sims.put(json)
                    }
                    put(simKitListKey, sims)
                }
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

    /**
     * Returns the stored list itself, so changes by the caller change this object.
     */
    override fun getSimKitList(): MutableList<SimKitInfo>? {
        return simKitList
    }

    override fun getModelNumber(): String? {
        return modelNumber
    }

    companion object {

        private const val modelNumberKey = "modelNumber"
        private const val simKitListKey = "simKitList"

        /**
         * Factory method for creating an [CompatibleSimKitInfo] implementation
         * from json object
         *
         * @param jsonObject A [JSONObject] instance containing json data for the object
         */
        fun fromJsonObject(jsonObject: JSONObject?): CompatibleSimKitInfo? {
            // A null input gives null. remove takes the known keys out of the caller's object.
            return jsonObject?.let {
                CompatibleSimKitInfoImpl().apply {
                    modelNumber = it.remove(modelNumberKey).takeUnless { v -> v == JSONObject.NULL } as String?

                    val simKitListJson = it.remove(simKitListKey).takeUnless { v -> v == JSONObject.NULL } as JSONArray?

                    if (simKitListJson != null) {
                        // The list is created only when the key is present. A missing key leaves
                        // it null, and an empty array gives an empty list.
                        simKitList = mutableListOf()
                        for (i in 0 until simKitListJson.length()) {
                            // optJSONObject gives null for entries that are not objects. Entries
                            // for which fromJsonObject returns null are skipped, so the list can
                            // be shorter than the array.
                            val simKitInfo =
                                simKitListJson.optJSONObject(i)
                            SimKitInfoImpl.fromJsonObject(simKitInfo)?.let {
                                simKitList?.add(it)
                            }
                        }
                    }
                }
            }
        }
        /** Parcelable creator  */
        @JvmField
        val CREATOR: Parcelable.Creator<CompatibleSimKitInfoImpl> = object : Parcelable.Creator<CompatibleSimKitInfoImpl> {
            // Reads in the order written by writeToParcel.
            override fun createFromParcel(parcel: Parcel): CompatibleSimKitInfoImpl {
                return CompatibleSimKitInfoImpl(parcel)
            }
            override fun newArray(size: Int): Array<CompatibleSimKitInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
