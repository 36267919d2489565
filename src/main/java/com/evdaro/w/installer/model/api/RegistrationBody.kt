/*
 * Describes a device as JSON for Gson, combining fields the caller supplies with defaults taken
 * from android.os.Build and fixed constants.
 */
package com.evdaro.w.installer.model.api

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * Defaults are evaluated at each construction, so deviceModel, deviceMake and osVersion reflect
 * the running device unless overridden, while clientVersion and operatingSystem are fixed strings.
 */
data class RegistrationBody(
        @SerializedName("applicationType") var applicationType: String,
        @SerializedName("carrier") var carrier: String?,
        @SerializedName("clientVersion") val clientVersion: String = 2130600030.toString(),
        @SerializedName("deviceColor") var deviceColor: String,
        @SerializedName("deviceId") var deviceId: String?,
        @SerializedName("firmwareVersion") var firmwareVersion: String,
        @SerializedName("localeId") var localeId: String,
        @SerializedName("deviceModel") val deviceModel: String = Build.DEVICE,
        @SerializedName("mdn") var mdn: String?,
        @SerializedName("deviceMake") val deviceMake: String = Build.MANUFACTURER,
        @SerializedName("operatingSystem") val operatingSystem: String = "ANDROID",
        @SerializedName("osVersion") val osVersion: Int = Build.VERSION.SDK_INT,
        @SerializedName("transitionFlow") val transitionFlow: Boolean)
