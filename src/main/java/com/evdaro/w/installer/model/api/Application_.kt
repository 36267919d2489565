/*
 * Gson-mapped application entry carrying screen priority, grid cell position from keys x and y,
 * and package and class names, all as strings.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Application_(
    @SerializedName("screenpriority")
    @Expose
    var screenpriority: String,
    @SerializedName("x")
    @Expose
    var cellX: String,
    @SerializedName("y")
    @Expose
    var cellY: String,
    @SerializedName("applicationpackage")
    @Expose
    var applicationpackage: String,
    @SerializedName("applicationclass")
    @Expose
    var applicationclass: String,
    @SerializedName("title")
    @Expose
    var title: String? = null
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it, and it
     * has no Gson annotations.
     */
    var folderTitle: String? = null
}
