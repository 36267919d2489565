/*
 * Gson-mapped branding pack description: identifier, name, description and version strings plus
 * nested attributes.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also provides a no-argument constructor and a
 * missing key leaves its field null.
 */
data class BrandingPackInfo(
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
        @SerializedName("PackInfoAttributes")
        @Expose
        var PackInfoAttributes: PackInfoAttributes? = null
)
