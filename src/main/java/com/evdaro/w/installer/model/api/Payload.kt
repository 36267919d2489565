/*
 * Gson maps this JSON payload through each property's @SerializedName key, grouping device, pack,
 * trigger, layout, bookmark, usage and deleted-app reporting data.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evdaro.w.installer.model.db.Activation
import com.evdaro.w.installer.model.db.Bookmark

data class Payload(
        @Expose @SerializedName("Device") var device: Device?,
        @Expose @SerializedName("Pack") var pack: List<Pack>? = null,
        @Expose @SerializedName("TriggerConfig") var triggerConfig: List<Activation>? = null,
        @Expose @SerializedName("DeviceConfig") var deviceConfig: DeviceConfig? = null,
        @Expose @SerializedName("Layout") var layout: Layout? = null,
        @Expose @SerializedName("Bookmarks") val bookmarks: List<Bookmark>? = null,
        @Expose @SerializedName("AppUsageConfig") val appUsageConfig: AppUsageConfig? = null,
        @Expose @SerializedName("AppDeletedReporting") val appDeletedReportingPackageList: HashSet<String>
)
