/*
 * Wraps a list of Report rows under the JSON key resourceList.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.SerializedName
import com.evdaro.w.installer.model.db.Report

data class ReportBody(
        @SerializedName("resourceList") var resourceList: List<Report>
)
