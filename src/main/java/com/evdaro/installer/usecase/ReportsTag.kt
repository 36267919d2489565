package com.evdaro.installer.usecase

/**
 * Log tag for report sending.
 */
object ReportsTag {
    const val TAG = "SendReports"
}
