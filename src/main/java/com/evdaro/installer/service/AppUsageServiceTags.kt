/*
 * Declares a log tag constant that is private to this file.
 */
package com.evdaro.installer.service

private const val TAG = "AppUsageService"
