package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

/**
 * operation defaults to 0 and timeStamp to construction time in milliseconds.
 */
data class Bookmark(
    @SerializedName("id")
    val contentId: Int,
    @SerializedName("ver")
    val version: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("operation")
    var operation: Int = 0,
    @SerializedName("timeStamp")
    var timeStamp: Long = System.currentTimeMillis()
)
