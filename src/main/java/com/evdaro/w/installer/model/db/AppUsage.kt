package com.evdaro.w.installer.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evdaro.installer.module.InjectedField

data class AppUsage(
    @SerializedName("packageName")
    var packageName: String,
    @SerializedName("lastTimeUsed")
    var lastTimeUsed: Long,
    @SerializedName("totalTimeFG")
    var timeInForeground: Long,
    @SerializedName("appUsageFirstTS")
    var firstTimeStamp: Long,
    @SerializedName("appUsageLastTS")
    var lastTimeStamp: Long,
    @SerializedName("interval")
    var interval: Int,
    @Expose
    @SerializedName("requestedStartTimeDT")
    var startDate: Long,
    @Expose
    @SerializedName("requestedEndTimeDT")
    var endDate: Long,
    @InjectedField
    val cntId: Long,
    @InjectedField
    val id: Long = 0
)
