/*
 * Gson model of one pack's id, name, description and version, with its nested attributes held in
 * PackInfoAttributes.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so any key absent from the JSON stays null.
 */
data class CorePackInfo(
    @SerializedName("packId")
    @Expose
    var packId: String? = null,
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("desc")
    @Expose
    var desc: String? = null,
    @SerializedName("ver")
    @Expose
    var ver: String? = null,
    @SerializedName("packInfoAttributes")
    @Expose
    var packInfoAttributes: PackInfoAttributes? = null
)
