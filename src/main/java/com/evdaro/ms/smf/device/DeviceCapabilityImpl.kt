package com.evdaro.ms.smf.device

import com.evdaro.ms.smf.PropertyStore

import org.json.JSONException
import org.json.JSONObject

/**
 * Base implementation of a device capability
 */
class DeviceCapabilityImpl private constructor() : PropertyStore(),
    DeviceCapability {
    /**
     * Id of this capability
     */
    override var id: String? = null
        private set

    /**
     * Id of this capability type
     */
    override var typeId: String? = null
        private set

    /**
     * Name of this capability type
     */
    override var typeName: String? = null
        private set

    /**
     * The date the capability becomes effective
     */
    override var effectiveDate: String? = null
        private set

    /**
     * The date the capability expires
     */
    override var expirationDate: String? = null
        private set

    /**
     * Is this capability effective or not
     */
    override var isEffective: Boolean = false
        private set

    /** The value of the capability  */
    private var value: Any? = null

    /** Type of the unit of measure  */
    override var unitOfMeasure: String? = null
        private set

    /**
     * Get the value cast to the specified type T.
     *
     * @param type A class object denoting the type to cast value
     * @param T  The type to cast value
     * @return The value cast as T
     */
    override fun<T> getValue(type: Class<T>): T {
        // value is returned unchanged unless unitOfMeasure is "Number" or "Boolean".
        var returnValue: Any? = value

        // For "Boolean", only the exact string "Y" gives true; null or any other value gives
        // false.
        when (unitOfMeasure) {
            // a number value is a string, only its first space separated part is returned
            "Number" -> {
                // value must be a String or null here, and null gives null. For "10 GB" the parts
                // are ["10","GB"] and "10" is returned. An empty string leaves no parts, and
                // get(0) throws.
                returnValue = (value as String?)?.split(" ".toRegex())
                    ?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0)
            }
            "Boolean" -> returnValue = "Y" == value
        }

        // Throws ClassCastException when the result is not a T. A "Number" value comes back as a
        // String, so the caller must ask for String, not Integer.
        return type.cast(returnValue)
    }

    /**
     * Set the device capability within this instance
     *
     * @param value The capability object to set
     */
    private fun setValue(value: Any?) {
        this.value = value
    }

    /**
     * Generate this object from a [JSONObject] instance
     *
     * @return An [JSONObject] instance containing the properties of this object
     */
    override fun toJSON() = JSONObject().apply {
        // A JSONException stops the remaining puts, and the partly filled object is returned. A
        // null value passed to put removes its key.
        try {
            put(idKey, id)
            put(typeIdKey, typeId)
            typeName?.let {
                put(typeNameKey, typeName)
            }
            put(effectiveDateKey, effectiveDate)
            expirationDate?.let {
                put(expirationDateKey, expirationDate)
            }
            put(isEffectiveKey, isEffective)
            put(valueKey, value)
            put(unitOfMeasureDataTypeKey, unitOfMeasure)
        } catch (e: JSONException) {
        }
    }

    /**
     * Return a String representation of this object
     *
     * @return A String representation of this object
     */
    override fun toString(): String {
        return toJSON().toString()
    }

    companion object {
        private const val idKey = "id"
        private const val typeIdKey = "typeId"
        private const val typeNameKey = "typeName"
        private const val effectiveDateKey = "effectiveDate"
        private const val expirationDateKey = "expirationDate"
        private const val isEffectiveKey = "isEffective"
        private const val valueKey = "value"
        /**
         * The JSON key differs from the property name unitOfMeasure.
         */
        private const val unitOfMeasureDataTypeKey = "unitOfMeasureDataType"

        /**
         * Factory method for creating a [DeviceCapability]
         * from a [JSONObject] instance
         *
         * @param jsonObject The [JSONObject] instance to generate
         * the object from
         * @return The [DeviceCapability] instance
         */
        fun fromJsonObject(jsonObject: JSONObject?): DeviceCapability? {
            return if (jsonObject == null) {
                null
            } else {
                DeviceCapabilityImpl().apply {
                    // Each known key is removed so that parseUndefinedKeys, called last, sees only
                    // the leftover keys. This also empties those keys from the caller's object.
                    // isEffective must be a JSON boolean; a missing key gives false.
                    id = jsonObject.remove(idKey).takeUnless { it == JSONObject.NULL } as String?
                    typeId = jsonObject.remove(typeIdKey).takeUnless { it == JSONObject.NULL } as String?
                    typeName = jsonObject.remove(typeNameKey).takeUnless { it == JSONObject.NULL } as String?
                    effectiveDate = jsonObject.remove(effectiveDateKey).takeUnless { it == JSONObject.NULL } as String?
                    expirationDate = jsonObject.remove(expirationDateKey).takeUnless { it == JSONObject.NULL } as String?
                    isEffective = (jsonObject.remove(isEffectiveKey).takeUnless { it == JSONObject.NULL } as Boolean?) ?: false
                    // Stored as any JSON type; it is only read through getValue.
                    setValue(jsonObject.remove(valueKey))
                    unitOfMeasure =
                        jsonObject.remove(unitOfMeasureDataTypeKey).takeUnless { it == JSONObject.NULL } as String?

                    // Parse any undefined keys sent in this payload
                    parseUndefinedKeys(jsonObject)
                }
            }
        }
    }
}
