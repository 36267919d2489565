/*
 * Turns JSON into Content and stores the raw JSON text of the element on the result in jsonData,
 * so the original payload stays available next to the mapped fields.
 */
package com.evdaro.w.installer.deserializer

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.evdaro.w.installer.model.api.Content
import java.lang.reflect.Type
import javax.inject.Inject

class ContentDeserializer @Inject constructor() : JsonDeserializer<Content> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Content {

        // A fresh Gson with no registered adapters does the mapping, so parsing does not pass back
        // through this deserializer.
        val result = Gson().fromJson(json, Content::class.java)
        result?.jsonData = json.toString()
        return result
    }
}
