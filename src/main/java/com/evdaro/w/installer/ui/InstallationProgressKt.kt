/*
 * Defines the log tag that InstallationProgress passes to Logger.
 */
@file:JvmName("InstallationProgressKt")

package com.evdaro.w.installer.ui

internal const val TAG = "InstallationProgress"
