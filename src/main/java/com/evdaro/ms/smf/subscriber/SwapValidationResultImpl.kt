/*
 * Holds the outcome of a swap validation: a status flag, an optional error and an optional list of
 * changed SocInfo entries. Instances come either from JSON through fromJsonObject, or from a
 * Parcel through CREATOR, and go back out through toJSON or writeToParcel. Each fromJsonObject
 * removes the keys it reads from the caller's JSONObject, so only unrecognised keys are left for
 * parseUndefinedKeys. The nested ValidationErrorImpl follows the same JSON and Parcel pattern for
 * the error details, and the outer parcel format embeds it.
 */
package com.evdaro.ms.smf.subscriber

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.PropertyStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Internal implementation of an [SwapValidationResult] instance.
 * To entitle our model POJOs to be used as inter-process communication objects,
 * each of these objects must implement [Parcelable].
 *
 * [Parcelable] implies an implicit constructor parameter that takes a [Parcel] object, as
 * well as an implementation of the `writeToParcel()` method.
 *
 * These impls are also responsible for converting JSON objects into their respective
 * interface instances.
 */
internal class SwapValidationResultImpl : PropertyStore, SwapValidationResult {

    /**
     * Its properties have private setters, so only the Parcel constructor and fromJsonObject can
     * fill them; a field that is absent from the input keeps its default of 0 or null.
     */
    class ValidationErrorImpl : SwapValidationResult.ValidationError {

        override var errorType: Int = 0
            private set
        override var errorCode: Int = 0
            private set
        override var errorName: String? = null
            private set
        override var errorDescription: String? = null
            private set
        override var incompatibleSocs: MutableList<String>? = null
            private set

        @Suppress("JoinDeclarationAndAssignment")
        private constructor(parcel: Parcel) {
            with(parcel) {
                errorType = readInt()
                errorCode = readInt()
                errorName = readString()
                errorDescription = readString()
                // A list written as null by writeStringList is read back here as null, not as an
                // empty list.
                incompatibleSocs = createStringArrayList()
            }
        }

        private constructor()

        /**
         * If dest is null, every write is skipped and nothing is written.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            with(dest) {
                this?.writeInt(errorType)
                this?.writeInt(errorCode)
                this?.writeString(errorName)
                this?.writeString(errorDescription)
                this?.writeStringList(incompatibleSocs as List<String>?)
            }
        }

        /**
         * Android's JSONObject.put with a null value removes the key, so a null name, description
         * or list is left out of the output rather than written as JSON null.
         */
        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                try {
                    put(ERROR_TYPE_KEY, errorType)
                    put(ERROR_CODE_KEY, errorCode)
                    put(ERROR_NAME_KEY, errorName)
                    put(ERROR_DESCRIPTION_KEY, errorDescription)
                    put(INCOMPATIBLE_SOCS_KEY, incompatibleSocs?.let { JSONArray(it) })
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
            private const val ERROR_TYPE_KEY: String = "errorType"
            private const val ERROR_CODE_KEY: String = "errorCode"
            private const val ERROR_NAME_KEY: String = "errorName"
            private const val ERROR_DESCRIPTION_KEY: String = "errorDescription"
            private const val INCOMPATIBLE_SOCS_KEY: String = "incompatibleSocs"

            @JvmStatic
            @Suppress("RedundantNullableReturnType")
            fun fromJsonObject(jsonObject: JSONObject?): SwapValidationResult.ValidationError? {

                if (jsonObject == null) {
                    return null
                }

                return ValidationErrorImpl().apply {

                    // The casts require errorType and errorCode to be stored as Int values; a Long
                    // or a String under either key throws ClassCastException.
                    if (jsonObject.has(ERROR_TYPE_KEY)) {
                        errorType = jsonObject.remove(ERROR_TYPE_KEY) as Int
                    }

                    if (jsonObject.has(ERROR_CODE_KEY)) {
                        errorCode = jsonObject.remove(ERROR_CODE_KEY) as Int
                    }

                    // remove returns null for an absent key, so a missing name or description
                    // leaves the field null.
                    errorName = jsonObject.remove(ERROR_NAME_KEY) as String?
                    errorDescription = jsonObject.remove(ERROR_DESCRIPTION_KEY) as String?

                    if (jsonObject.has(INCOMPATIBLE_SOCS_KEY)) {
                        // The value must be a JSONArray. For example, ["A","B"] becomes the list
                        // [A, B], with order and length kept; optString turns each entry into its
                        // string form.
                        jsonObject.remove(INCOMPATIBLE_SOCS_KEY)?.let { incompatibleSocsJsonArray ->

                            val strings = mutableListOf<String>()

                            with(incompatibleSocsJsonArray as JSONArray) {
                                for (i in 0 until length()) {
                                    val s = optString(i)
                                    strings.add(s)
                                }
                            }

                            incompatibleSocs = strings
                        }
                    }
                }
            }

            // ********************************** PARCELABLE ********************************** //
            //
            // E.g., used to send on an intent or a binder (via AIDL).
            //
            //@formatter:off
            @JvmField
            val CREATOR = object : Parcelable.Creator<ValidationErrorImpl> {

                override fun createFromParcel(parcel: Parcel): ValidationErrorImpl {
                    return ValidationErrorImpl(parcel)
                }

                override fun newArray(size: Int): Array<ValidationErrorImpl?> {
                    return arrayOfNulls(size)
                }
            }
        } // companion
    } // ValidationErrorImpl

    /**
     * Starts as false, so an instance built by the no-argument constructor reports failure until a
     * value is set.
     */
    override var validationStatus: Boolean = false
        private set
    override var validationError: SwapValidationResult.ValidationError? = null
        private set
    override var changedSocs: List<SocInfo>? = null
        private set

    private constructor()

    /**
     * [Parcelable] private constructor for [Parcel] and [.CREATOR].
     */
    @Suppress("JoinDeclarationAndAssignment")
    private constructor(parcel: Parcel) {
        // Order matches writeToParcel: status as an int, the error, then changedSocs. A null list
        // stays null.
        validationStatus = parcel.readInt() != 0
        // A null error written by writeParcelable reads back as null. The class loader is needed
        // to rebuild the concrete ValidationErrorImpl.
        validationError = parcel.readParcelable(ValidationErrorImpl::class.java.classLoader)
        @Suppress("UNCHECKED_CAST")
        changedSocs = parcel.readArrayList(SocInfo::class.java.classLoader) as List<SocInfo>?
    }

    /**
     * Writes the status as 1 or 0, then the error, then the list. The Parcel constructor depends
     * on this exact order, and a null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeInt(if (validationStatus) 1 else 0)
        }
        dest?.apply {
            writeParcelable(validationError as Parcelable?, flags)
            writeList(changedSocs)
        }
    }

    override fun toJSON(): JSONObject {
        return JSONObject().apply {
            try {
                put(SUCCESS_KEY, validationStatus)

                // The error key is written only when an error exists. Otherwise it is absent,
                // which fromJsonObject reads back as a null error.
                if (validationError != null) {
                    put(VALIDATION_ERROR_KEY, validationError?.toJSON())
                }

                // A null list leaves the key out, while an empty list writes []. Each SocInfo is
                // serialised with its own toJSON, in list order.
                changedSocs?.let { socsList ->

                    val jsonArray = JSONArray()
                    socsList.forEach { soc ->
                        jsonArray.put(soc.toJSON())
                    }

                    put(CHANGED_SOCS_KEY, jsonArray)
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
        private const val SUCCESS_KEY = "success"
        private const val VALIDATION_ERROR_KEY = "validationError"
        private const val CHANGED_SOCS_KEY = "changedSocs"

        @Throws(JSONException::class)
        fun fromJsonObject(jsonObject: JSONObject): SwapValidationResult {

            return SwapValidationResultImpl().apply {

                // The "success" key is required and must hold a Boolean. If it is absent, remove
                // returns null and the cast to Boolean throws.
                validationStatus = jsonObject.remove(SUCCESS_KEY) as Boolean

                // If present, the value must be a JSONObject, and its own keys are stripped by
                // ValidationErrorImpl.fromJsonObject.
                validationError = jsonObject.remove(VALIDATION_ERROR_KEY)?.let {
                    ValidationErrorImpl.fromJsonObject(it as JSONObject)
                }


                jsonObject.remove(CHANGED_SOCS_KEY)?.let { changedSocsJsonArray ->

                    val socInfoList =
                        ArrayList<SocInfo>(
                            (changedSocsJsonArray as JSONArray).length()
                        )

                    // The list is presized to the array length. For example, a three-element array
                    // yields three SocInfo objects in array order.
                    for (i in 0 until changedSocsJsonArray.length()) {
                        socInfoList.add(SocInfoImpl.fromJsonObject(changedSocsJsonArray.getJSONObject(i)))
                    }

                    changedSocs = socInfoList
                }

                // Must run last, after every known key has been removed, so that only the
                // remaining unrecognised keys reach the PropertyStore.
                parseUndefinedKeys(jsonObject)
            }
        }

        // ********************************** PARCELABLE ********************************** //
        //
        // E.g., used to send on an intent or a binder (via AIDL).
        //
        //@formatter:off
        @JvmField
        val CREATOR = object : Parcelable.Creator<SwapValidationResultImpl> {

            override fun createFromParcel(parcel: Parcel): SwapValidationResultImpl {
                return SwapValidationResultImpl(parcel)
            }

            override fun newArray(size: Int): Array<SwapValidationResultImpl?> {
                return arrayOfNulls(size)
            }
        }
    } // companion
}
