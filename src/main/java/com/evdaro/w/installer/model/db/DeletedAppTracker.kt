/*
 * Records one removed package with its content ID; the deletion time defaults to construction time
 * and the report flag starts false.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

data class DeletedAppTracker(
    @SerializedName("id") var contentId:Long,
    @SerializedName("packageName") var packageName: String,
    @SerializedName("deleteTimeStamp") var timeStamp: Long = System.currentTimeMillis(),
    @SerializedName("isReportSend") var isReportSend: Boolean = false,
)
