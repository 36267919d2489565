/*
 * Carries one report about content to the event bus. The timestamp defaults to the moment the
 * event is built, and packageName comes from the content's _package, or null when there is no
 * content.
 */
package com.evdaro.w.installer.scheduling

import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import java.util.Calendar

data class ReportEvent(
        val content: Content? = null,
        val error: Throwable? = null,
        val timestamp: Long = Calendar.getInstance().timeInMillis,
        var type: Report.ReportType = Report.ReportType.UNKNOWN,
        var packageName: String? = content?._package,
        val id: Long? = null,
        val version: Long = 1,
        val msg: String = "",
        val statusCode: Long? = null
)
