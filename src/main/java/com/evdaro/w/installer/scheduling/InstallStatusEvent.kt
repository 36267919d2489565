/*
 * Event that reports whether an install has completed, in isInstalled.
 */
package com.evdaro.w.installer.scheduling

data class InstallStatusEvent(var isInstalled : Boolean)
