/*
 * Holds a device's product identity and its capability list. The only way to build one is
 * fromJsonObject, which takes each known key out of the caller's object with remove and fills the
 * private fields. The accessors return those fields unchanged, and toJson writes the same key
 * names back out.
 */
package com.evdaro.ms.smf.device

import com.evdaro.ms.smf.PropertyStore

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor leaves every field null, so fromJsonObject is the only place in this
 * class that creates and fills an instance.
 */
class DeviceCapabilityInfoImpl private constructor() : PropertyStore(), DeviceCapabilityInfo {
    private var mProductId: String? = null
    private var mProductName: String? = null
    private var mProductTypeName: String? = null
    private var mModelNumber: String? = null
    private var mDeviceCapabilitiesList: MutableList<DeviceCapability>? = null

    override val productId: String?
        get() = mProductId

    override val productName: String?
        get() = mProductName

    override val productTypeName: String?
        get() = mProductTypeName

    override val modelNumber: String?
        get() = mModelNumber

    override val deviceCapabilities: List<DeviceCapability>?
        get() = mDeviceCapabilitiesList

    override fun toJson(): JSONObject {
        val json = JSONObject()

        try {
            if (mProductId != null) {
                json.put(PRODUCT_ID_KEY, mProductId)
            }
            // Unlike productId, these fields are put without a null check; org.json's put with a
            // null value removes the key, so a null field is still left out.
            json.put(PRODUCT_NAME_KEY, mProductName)
            json.put(PRODUCT_TYPE_NAME_KEY, mProductTypeName)
            json.put(MODEL_NUMBER_KEY, mModelNumber)
            // The capabilities array is always written, so a null list becomes an empty array, and
            // a round trip through fromJsonObject then gives an empty list instead of null.
            val caps = JSONArray()
            if (mDeviceCapabilitiesList != null) {
                for (o in mDeviceCapabilitiesList!!) {
                    caps.put(o.toJSON())
                }
            }
            json.put(CAPABILITIES_LIST_KEY, caps)
        } catch (e: JSONException) {
            // swallow
        }

        // If a put throws JSONException, the caller gets back only the keys added before it.
        return json
    }

    override fun toString(): String {
        return toJson().toString()
    }

    companion object {
        // keys
        private const val PRODUCT_ID_KEY = "productId"
        private const val PRODUCT_NAME_KEY = "productName"
        private const val PRODUCT_TYPE_NAME_KEY = "productTypeName"
        private const val MODEL_NUMBER_KEY = "modelNumber"
        private const val CAPABILITIES_LIST_KEY = "capabilitiesList"

        fun fromJsonObject(jsonObject: JSONObject?): DeviceCapabilityInfo? {
            if (jsonObject == null) {
                return null
            }

            val deviceCapabilityInfoImpl = DeviceCapabilityInfoImpl()
            // Each value must be a String or absent: an absent key gives null, while a value of
            // another type throws ClassCastException out of this method.
            deviceCapabilityInfoImpl.mProductId = jsonObject.remove(PRODUCT_ID_KEY)?.let { it as String }
            deviceCapabilityInfoImpl.mProductName = jsonObject.remove(PRODUCT_NAME_KEY)?.let { it as String }
            deviceCapabilityInfoImpl.mProductTypeName = jsonObject.remove(PRODUCT_TYPE_NAME_KEY)?.let { it as String }
            deviceCapabilityInfoImpl.mModelNumber = jsonObject.remove(MODEL_NUMBER_KEY)?.let { it as String }
            val deviceCapabilityJArr = jsonObject.remove(CAPABILITIES_LIST_KEY)?.let { it as JSONArray }
            if (deviceCapabilityJArr != null) {
                deviceCapabilityInfoImpl.mDeviceCapabilitiesList = ArrayList()
                for (i in 0 until deviceCapabilityJArr.length()) {
                    // optJSONObject yields null for an entry that is not an object. Any entry that
                    // DeviceCapabilityImpl.fromJsonObject returns null for is skipped, so a
                    // 3-entry array with one rejected entry gives a 2-element list.
                    val deviceCapabilityJObject = deviceCapabilityJArr.optJSONObject(i)
                    val deviceCapability = DeviceCapabilityImpl.fromJsonObject(deviceCapabilityJObject)
                    if (deviceCapability != null) {
                        deviceCapabilityInfoImpl.mDeviceCapabilitiesList!!.add(deviceCapability)
                    }
                }
            }

            return deviceCapabilityInfoImpl
        }
    }
}
