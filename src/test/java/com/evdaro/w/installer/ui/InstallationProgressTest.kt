package com.evdaro.w.installer.ui

import android.app.Notification
import android.app.NotificationManager
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.scheduling.DownloadProgress
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.ProgressType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The progress notification of a content run: bytes while downloading, items while installing,
 * each under its own notification id, and all cleared once every content is installed.
 */
@RunWith(RobolectricTestRunner::class)
class InstallationProgressTest {

    @Test
    fun downloadAndInstallProgressAreShownUntilEverythingIsInstalled() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        val progress = InstallationProgress(manager, app)
        fun content(id: Long, size: Int) = Content(id, size = size, type = Content.ContentType.APPLICATION, jsonData = "")
        progress.init(content(1, 100))
        progress.init(content(2, 300))

        progress.progress(DownloadProgress(50, 1))
        progress.progress(InstallProgress(1))
        val download = shadowOf(manager).getNotification(ProgressType.DOWNLOAD.code).extras
        assertEquals(400 to 50, download.getInt(Notification.EXTRA_PROGRESS_MAX) to download.getInt(Notification.EXTRA_PROGRESS))
        val install = shadowOf(manager).getNotification(ProgressType.INSTALL.code).extras
        assertEquals(2 to 1, install.getInt(Notification.EXTRA_PROGRESS_MAX) to install.getInt(Notification.EXTRA_PROGRESS))

        progress.progress(InstallProgress(2))
        assertEquals(0, shadowOf(manager).size())
    }
}
