/*
 * Turns a flat JSON object into Parameter values, saves them all through ParameterDao, and then
 * returns them wrapped in Settings. Deserializing therefore also writes to the database.
 */
package com.evdaro.w.installer.deserializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.evdaro.installer.database.ParameterDao
import com.evdaro.w.installer.model.apiOld.Settings
import com.evdaro.w.installer.model.db.Parameter
import java.lang.reflect.Type
import javax.inject.Inject

class SettingsDeserializer @Inject constructor(private val parameterDao: ParameterDao) : JsonDeserializer<Settings> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Settings {
        // The elvis branch below runs only when json is null; an element that is not an object
        // throws inside asJsonObject instead.
        json?.asJsonObject?.let {
            // The whole list is built before updateAll runs, so one bad entry throws and nothing
            // is saved.
            val parameters = it.entrySet().map { entry ->
                if (entry.value.asJsonPrimitive.isBoolean) {
                    Parameter(entry.key, boolVal = entry.value.asBoolean)
                } else {
                    if (entry.value.asJsonPrimitive.isNumber) {
                        // Numeric values are read with asLong; for example, {"timeout": 30} gives
                        // longVal 30. Strings throw below, and values that are not primitives fail
                        // in asJsonPrimitive.
                        Parameter(entry.key, longVal = entry.value.asLong)
                    } else {
                        throw JsonParseException("Wrong parameter type.")
                    }
                }
            }
            parameterDao.updateAll(parameters)
            return Settings(parameters)
        } ?: throw JsonParseException("Wrong object type.")
    }
}
