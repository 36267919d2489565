/*
 * Gson model of a layout: an apps tray layout plus lists of widgets, applications, folders and
 * shortcuts.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are singular (widget, folder) while the properties are plural; any list missing
 * from the JSON stays null rather than empty.
 */
data class Layout(
    @SerializedName("appstrayLayout")
    @Expose
    var appstrayLayout: AppsTrayLayout? = null,

    @SerializedName("widget")
    @Expose
    var widgets: List<Widget>? = null,

    @SerializedName("application")
    @Expose
    var application: List<Application>? = null,

    @SerializedName("folder")
    @Expose
    var folders: List<Folder>? = null,

    @SerializedName("shortcut")
    @Expose
    var shortcut: List<Shortcut>? = null
)
