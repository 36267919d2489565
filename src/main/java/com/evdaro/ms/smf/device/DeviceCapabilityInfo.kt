package com.evdaro.ms.smf.device

import org.json.JSONObject

/**
 * Interface for device capability info
 */
interface DeviceCapabilityInfo {
    /**
     * The Model Number identifying the compatible feature phone
     *
     * @return The Model Number identifying the compatible feature phone
     */
    val modelNumber: String?

    /**
     * The Product ID identifying the compatible feature phone
     *
     * @return The Product ID identifying the compatible feature phone
     */
    val productId: String?

    /**
     * The Product Type identifying the compatible feature phone
     *
     * @return The Product Type identifying the compatible feature phone
     */
    val productTypeName: String?

    /**
     * The Product Name identifying the compatible feature phone
     *
     * @return The Product Name identifying the compatible feature phone
     */
    val productName: String?

    /**
     * Device capabilities
     *
     * @return Device capabilities
     */
    val deviceCapabilities: List<DeviceCapability>?

    /**
     * Generate this object from a [JSONObject] instance
     *
     * @return An [JSONObject] instance containing the properties of this object
     */
    fun toJson(): JSONObject

    /**
     * Returns a string representation of the object. In general, the `toString` method
     * returns a string that "textually represents" this object. The result should
     * be a concise but informative representation that is easy for a person to read.
     * It is recommended that all subclasses override this method.
     */
    override fun toString(): String
}
