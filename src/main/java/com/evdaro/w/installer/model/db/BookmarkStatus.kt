package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

/**
 * Uses Bookmark's JSON keys but has no operation or timeStamp.
 */
data class BookmarkStatus(
    @SerializedName("id")
    val contentID: Int,
    @SerializedName("ver")
    var version: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("url")
    var url: String
)
