/*
 * Bundles stored AppUsage records with device details into one report payload that Gson
 * serializes.
 */
package com.evdaro.w.installer.model.api

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.evdaro.w.installer.model.db.AppUsage

/**
 * Model and make default to the running device's Build fields, so only the record list and carrier
 * must be passed.
 */
data class AppUsageReportBody (
    @SerializedName("appUsageRequest")
    var resourceList: List<AppUsage>,
    @SerializedName("deviceModel")
    val deviceModel: String = Build.DEVICE,
    @SerializedName("deviceMake")
    val deviceMake: String = Build.MANUFACTURER,
    @SerializedName("deviceCarrier")
    val carrier: String
)
