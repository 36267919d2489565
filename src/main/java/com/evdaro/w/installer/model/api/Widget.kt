/*
 * Gson-mapped widget record from JSON, holding screenpriority, position x/y, size w/h, and the
 * application package and class.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Widget(
    @SerializedName("screenpriority") @Expose var screenpriority: String? = null,
    @SerializedName("x") @Expose var x: String? = null,
    @SerializedName("y") @Expose var y: String? = null,
    @SerializedName("w") @Expose var w: String? = null,
    @SerializedName("h") @Expose var h: String? = null,
    @SerializedName("applicationpackage") @Expose var _package: String? = null,
    @SerializedName("applicationclass") @Expose var _class: String? = null
)
