/*
 * Install progress event for an external id; it uses the app's notification icon.
 */
package com.evdaro.w.installer.scheduling

import com.evdaro.w.installer.R

data class InstallProgress(
        val externalId: Long
) : Progress(ProgressType.INSTALL, R.drawable.ic_notification)
