/*
 * Records one transition for a content item: the content id, the package, an optional app name and
 * icon URL, an operation code, and whether it succeeded.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is marked Expose, so Gson keeps all of them even when set to require Expose. The
 * operation field stores an Int and defaults to Operation.ContentOperation.NONE's value.
 */
data class TransitionHistory(
        @field:Expose
        @field:SerializedName("contentID")
        val contentID: Long,

        @field:Expose
        @field:SerializedName("appName")
        var appName: String? = null,

        @field:Expose
        @field:SerializedName("packageName")
        var packageName: String,

        @field:Expose
        @field:SerializedName("appIconUrl")
        var appIconUrl: String? = null,

        @field:Expose
        @field:SerializedName("operation")
        var operation: Int = Operation.ContentOperation.NONE.value,

        @field:Expose
        @field:SerializedName("isSuccessful")
        var isSuccessful: Boolean
)
