/*
 * Log tag shared by the use case and its helper objects.
 */
package com.evdaro.installer.usecase

internal const val TAG = "EventsReportsHandler"
