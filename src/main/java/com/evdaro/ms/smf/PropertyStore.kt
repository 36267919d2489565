package com.evdaro.ms.smf

import org.json.JSONObject

/**
 * Keeps the attributes of a JSON object by key.
 */
open class PropertyStore
protected constructor() {
    private val values: MutableMap<String, Any>

    /**
     * Stores every attribute with a non-empty key of the given JSON object.
     *
     * @param jsonObject that contains a attributes that we don't want to parse
     */
    fun parseUndefinedKeys(jsonObject: JSONObject) {
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            try {
                val value = jsonObject.get(key)
                if (key.isNotEmpty()) {
                    values[key] = value as Any
                }
            } catch (e: Exception) {
                continue
            }
        }
    }

    /**
     * Retrieves a property from the store.
     *
     * @param key The property name.
     * @return The stored value or null if no such property exists.
     */
    fun getProperty(key: String): Any? {
        return values[key]
    }

    init {
        this.values = HashMap()
    }
}
