/*
 * Gson model of pack attributes; both values stay raw strings, so pack_type is not parsed into
 * PackType here.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PackInfoAttributes(
    @SerializedName("isDefault")
    @Expose
    var isDefault: String? = null,
    @SerializedName("pack_type")
    @Expose
    var packType: String? = null
)
