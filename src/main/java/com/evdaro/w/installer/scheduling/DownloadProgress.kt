/*
 * Download progress event that carries a progress value and an external id, and uses the platform
 * download icon.
 */
package com.evdaro.w.installer.scheduling

data class DownloadProgress(
        val progress: Long,
        val externalId: Long
) : Progress(ProgressType.DOWNLOAD, android.R.drawable.stat_sys_download)
