/*
 * Holds a Gson-mapped usage-collection setup: an interval, an on/off flag and per-package request
 * entries; JSON keys that are missing keep the defaults below.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AppUsageConfig (
    @SerializedName("collectInterval")
    @Expose
    var collectInterval: Long = 1L,
    @SerializedName("featureEnable")
    @Expose
    var featureEnable: Boolean = false,
    @SerializedName("appUsageRequestInfo")
    @Expose
    var appUsageRequestInfo: List<AppUsageRequestInfo>? = null
)
