/*
 * Gson-mapped apps-tray folder with a title, a preloaded flag and its ApplicationItem entries; as
 * a plain class it compares by identity.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppsTrayFolder(
    @SerializedName("isAppsPreloadedFolder")
    @Expose
    var isAppsPreloadedFolder: Boolean = false,
    @SerializedName("title")
    @Expose
    var title: String? = null,
    @SerializedName("application")
    @Expose
    var application: List<ApplicationItem>? = null
)
