package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Internal implementation of an [UnbilledUsageInfo] instance.
 * To entitle our model POJOs to be used as inter-process communication objects,
 * each of these objects must implement [Parcelable].
 *
 * [Parcelable] implies an implicit constructor parameter that takes a [Parcel] object, as
 * well as an implementation of the `writeToParcel()` method.
 *
 * These impls are also responsible for converting JSON objects into their respective
 * interface instances.
 */
internal class UnbilledUsageInfoImpl : PropertyStore, UnbilledUsageInfo {

    override var startDate: String? = null
        private set
    override var endDate: String? = null
        private set
    override var usageInfoList: List<UsageInfo>? = null
        private set

    private constructor()

    /**
     * [Parcelable] private constructor for [Parcel] and [.CREATOR].
     */
    private constructor(parcel: Parcel) {
        // Read order must match writeToParcel: start date, end date, then the usage list.
        startDate = parcel.readString()
        endDate = parcel.readString()
        // Always a non-null list after unparceling: a null list written by writeList reads back as
        // empty.
        usageInfoList = ArrayList<UsageInfo>().also {
            // The UsageInfo class loader is used to resolve each element's class when it is
            // recreated.
            parcel.readList(it, UsageInfo::class.java.classLoader)
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(startDate)
        dest?.writeString(endDate)
        dest?.writeList(usageInfoList)
    }

    override fun toJSON(): JSONObject {
        return JSONObject().apply {
            try {
                put(START_DATE_KEY, startDate)
                put(END_DATE_KEY, endDate)

                // A null list omits the usage key. Null dates are dropped too, because put with
                // null removes the key.
                usageInfoList?.let { usageInfoList ->

                    val jsonArray = JSONArray()
                    usageInfoList.forEach { usageInfo ->
                        jsonArray.put(usageInfo.toJSON())
                    }

                    put(USAGE_KEY, jsonArray)
                }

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
        private const val START_DATE_KEY = "startDate"
        private const val END_DATE_KEY = "endDate"
        private const val USAGE_KEY = "usage"

        fun fromJsonObject(jsonObject: JSONObject): UnbilledUsageInfo {
            return UnbilledUsageInfoImpl().apply {

                // Missing keys give null; any non-string value makes the cast throw.
                startDate = jsonObject.remove(START_DATE_KEY) as String?
                endDate = jsonObject.remove(END_DATE_KEY) as String?

                jsonObject.remove(USAGE_KEY)?.let { usageJsonArray ->

                    val usageInfoList = ArrayList<UsageInfo>()
                    // Must be a JSONArray. Each element must be an object: optJSONObject returns
                    // null otherwise, and passing null to UsageInfoImpl.fromJsonObject throws.
                    with(usageJsonArray as JSONArray) {
                        for (i in 0 until length()) {
                            usageInfoList.add(
                                UsageInfoImpl.fromJsonObject(
                                    optJSONObject(i)
                                )
                            )
                        }
                    }

                    this.usageInfoList = usageInfoList
                }

                // Called after the known keys are removed, so only unconsumed keys remain.
                parseUndefinedKeys(jsonObject)
            }
        }

        // ********************************** PARCELABLE ********************************** //
        //
        // E.g., used to send on an intent or a binder (via AIDL).
        //
        //@formatter:off
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnbilledUsageInfoImpl> {

            override fun createFromParcel(parcel: Parcel): UnbilledUsageInfoImpl {
                return UnbilledUsageInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<UnbilledUsageInfoImpl?> {
                return arrayOfNulls(size)
            }
        }
    } // companion
}
