package com.evdaro.ms.smf.device

import org.json.JSONObject

/**
 * Interface for a device capability
 *
 */
interface DeviceCapability {
    /**
     * The id of the capability
     *
     * @return The id of the capability
     */
    val id: String?

    /**
     * Id of this capability type
     *
     * @return Id of this capability type
     */
    val typeId: String?

    /**
     * The name of the capability type
     *
     * @return The name of the capability type
     */
    val typeName: String?

    /**
     * The date the capability becomes effective
     *
     * @return The date the capability becomes effective
     */
    val effectiveDate: String?

    /**
     * The date the capability expires
     *
     * @return The date the capability expires
     */
    val expirationDate: String?

    /**
     * Is this capability effective or not
     *
     * @return Is this capability effective or not
     */
    val isEffective: Boolean

    /**
     * The value of the capability.
     * This could be number, boolean string or string.
     * The actual data type is defined by unitOfMeasure
     *
     * @return The value of the capability.
     */
    fun <T> getValue(type: java.lang.Class<T>): T

    /**
     * The data type of the value, such as Boolean or Number.
     *
     * This could be null if there is no unit of measure defined
     */
    val unitOfMeasure: String?

    /**
     * Generate this object from a [JSONObject] instance
     *
     * @return An [JSONObject] instance containing the properties of this object
     */
    fun toJSON(): JSONObject

    /**
     * Returns a string representation of the object. In general, the `toString` method
     * returns a string that "textually represents" this object. The result should
     * be a concise but informative representation that is easy for a person to read.
     * It is recommended that all subclasses override this method.
     */
    override fun toString(): String
}
