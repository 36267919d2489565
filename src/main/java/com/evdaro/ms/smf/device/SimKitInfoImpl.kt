/*
 * Holds the kit model, part number, priority and letter id of a SIM card, built either from a JSON
 * object through fromJsonObject or from a Parcel through CREATOR, since both constructors are
 * private. The setters are private, so the fields change only while one of those paths fills them.
 * toJson writes them back under the keys that fromJsonObject reads, and toString returns that JSON
 * text.
 */
package com.evdaro.ms.smf.device

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONException
import org.json.JSONObject

class SimKitInfoImpl private constructor(): PropertyStore(), SimKitInfo {

    /**
     * The kit model information on the current sim card.
     */
    override var kitModel: String? = null
        private set

    /**
     * The part number information on the current sim card.
     */
    override var partNumber: String? = null
        private set

    /**
     * The priority of the current sim card.
     */
    override var simPriority: Int = 0
        private set

    /**
     * The SIM letter id information on the current sim card.
     */
    override var simLetterId: String? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the four fields in the order the Parcel constructor reads them; reordering either
     * side shifts every later field. A null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(kitModel)
        dest?.writeString(partNumber)
        dest?.writeInt(simPriority)
        dest?.writeString(simLetterId)
    }

    /**
     * org.json drops a key whose value is null, so a null kitModel, partNumber or simLetterId is
     * left out of the object; a JSONException keeps whatever was put before it.
     */
    override fun toJson(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put(kitModelKey, kitModel)
            obj.put(partNumberKey, partNumber)
            obj.put(simPriorityKey, simPriority)
            obj.put(letterIdKey, simLetterId)

        } catch (e: JSONException) {
            // Ignore error
        }

        return obj
    }

    override fun toString() : String = toJson().toString()

    companion object {
        private const val kitModelKey = "simKitModel"
        private const val partNumberKey = "simPartNumber"
        private const val simPriorityKey = "simPriority"
        private const val letterIdKey = "simLetterId"

        @JvmField
        val CREATOR: Parcelable.Creator<SimKitInfoImpl> = object: Parcelable.Creator<SimKitInfoImpl>{
            override fun createFromParcel(parcel: Parcel): SimKitInfoImpl {
                return SimKitInfoImpl(parcel)
            }

            override fun newArray(size: Int): Array<out SimKitInfoImpl?> {
                return arrayOfNulls(size)
            }
        }

        // Takes the key out of the caller's object, so that JSON loses each field read here, and
        // turns JSONObject.NULL into null.
        private fun JSONObject.removeValue(key: String): Any? =
            remove(key).takeIf { it !== JSONObject.NULL }

        fun fromJsonObject(jsonObject: JSONObject?): SimKitInfo? {
            if(jsonObject == null) {
                return null
            }
            val simKitInfo = SimKitInfoImpl()
            simKitInfo.kitModel = jsonObject.removeValue(kitModelKey) as String?
            simKitInfo.partNumber = jsonObject.removeValue(partNumberKey) as String?
            val simPriority: String = jsonObject.removeValue(simPriorityKey)?.toString() ?: "0"
            // The priority is read through its text form: 2 gives "2" and then 2, a missing or
            // null value gives 0, and a value such as 2.5 makes toInt throw NumberFormatException.
            simKitInfo.simPriority = simPriority.toInt()
            simKitInfo.simLetterId = jsonObject.removeValue(letterIdKey) as String?
            return simKitInfo
        }
    }


    private constructor(parcel: Parcel): this() {
        kitModel = parcel.readString()
        partNumber = parcel.readString()
        simPriority = parcel.readInt()
        simLetterId = parcel.readString()
    }
}
