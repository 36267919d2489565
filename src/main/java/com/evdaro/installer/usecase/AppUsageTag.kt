package com.evdaro.installer.usecase

/**
 * Log tag for app usage reporting.
 */
object AppUsageTag {
    const val TAG = "SendAppUsage"
}
