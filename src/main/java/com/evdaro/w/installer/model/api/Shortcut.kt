/*
 * Gson-mapped shortcut record from JSON, holding its placement via screenpriority, x and y, plus
 * its title, intent and icon details.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String that defaults to null, so absent keys stay null and even
 * coordinates are kept as text.
 */
data class Shortcut(
    @SerializedName("screenpriority") @Expose var screenpriority: String? = null,
    @SerializedName("x") @Expose var x: String? = null,
    @SerializedName("y") @Expose var y: String? = null,
    @SerializedName("title") @Expose var title: String? = null,
    @SerializedName("iconPackage") @Expose var iconPackage: String? = null,
    @SerializedName("intent") @Expose var intent: String? = null,
    @SerializedName("icon") @Expose var icon: String? = null
)
