/*
 * Gson model of a folder inside a layout, carrying its position, title and the applications it
 * contains.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The coordinates and screenpriority are kept as strings, exactly as they appear in the JSON, not
 * as numbers.
 */
data class Folder(
    @SerializedName("screenpriority")
    @Expose
    var screenpriority: String? = null,

    @SerializedName("x")
    @Expose
    var x: String? = null,

    @SerializedName("y")
    @Expose
    var y: String? = null,

    @SerializedName("title")
    @Expose
    var title: String? = null,

    @SerializedName("application")
    @Expose
    var application: List<Application_>? = null
)
