/*
 * Plain Gson model pairing an application's package and class name; as it is not a data class, it
 * compares by identity.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApplicationItem (
    @SerializedName("applicationpackage")
    @Expose
    var applicationpackage: String? = null,
    @SerializedName("applicationclass")
    @Expose
    var applicationclass: String? = null
)
