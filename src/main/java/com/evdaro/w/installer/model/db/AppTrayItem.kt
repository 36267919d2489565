package com.evdaro.w.installer.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AppTrayItem (@Expose
                        @SerializedName("title")
                        var title: String,
                        @Expose
                        @SerializedName("isAppsPreloadedFolder")
                        var isAppsPreloadedFolder: Boolean,
                        @Expose
                        @SerializedName("applicationpackage")
                        var packageName: String,
                        @Expose
                        @SerializedName("applicationclass")
                        var className: String) {
}
