/*
 * Gson-mapped apps-tray layout holding its folder list, which stays null when absent.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AppsTrayLayout(
    @SerializedName("folder")
    @Expose
    var folder: List<AppsTrayFolder>? = null
)
