/*
 * Log tag shared by this package's logging calls.
 */
package com.evdaro.w.installer.model

internal const val LOG_TAG = "IDToMCM"
