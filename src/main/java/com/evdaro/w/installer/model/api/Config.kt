/*
 * Holds one named setting as read through Gson. Every field is a nullable String mapped to the
 * JSON key of the same name, so absent keys stay null. Flags such as userConfigurable and
 * serverOverride are kept as text rather than parsed.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Config(
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("value")
    @Expose
    var value: String? = null,
    @SerializedName("units")
    @Expose
    var units: String? = null,
    @SerializedName("desc")
    @Expose
    var desc: String? = null,
    @SerializedName("type")
    @Expose
    var type: String? = null,
    @SerializedName("userConfigurable")
    @Expose
    var userConfigurable: String? = null,
    @SerializedName("serverOverride")
    @Expose
    var serverOverride: String? = null,
    @SerializedName("valueSet")
    @Expose
    var valueSet: String? = null,
    @SerializedName("timestamp")
    @Expose
    var timestamp: String? = null
)
