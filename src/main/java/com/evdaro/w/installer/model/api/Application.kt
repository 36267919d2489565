/*
 * Gson model for one application entry, with its screen priority, x and y as strings plus its
 * package and class names.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * package and class are Kotlin keywords, hence the underscored property names that map to the JSON
 * keys.
 */
data class Application (
    @SerializedName("screenpriority")
    @Expose
    var screenpriority: String? = null,
    @SerializedName("x")
    @Expose
    var x: String? = null,
    @SerializedName("y")
    @Expose
    var y: String? = null,
    @SerializedName("applicationpackage")
    @Expose
    var _package: String? = null,
    @SerializedName("applicationclass")
    @Expose
    var _class: String? = null
)
