/*
 * Sets a content file as the device wallpaper and records the outcome. installFile calls
 * installWallpaper. On success it stores a completed Status and posts a "-Wallpaper" report, while
 * any exception yields an error report instead. Status and progress events are posted in both
 * cases.
 */
package com.evdaro.w.installer.install

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import java.io.File
import java.io.FileInputStream

class WallpaperInstall : Installer2() {
    /**
     * Accepts any MIME type.
     */
    override fun supportsMimeType(mimeType: MimeType): Boolean {
        return true
    }

    override fun installFile(file: File, eventBus: EventBus, statusDao: StatusDao) {
        try {
            Logger.logInfo("InstallBase", "Installing wallpaper: ${file.absolutePath}.")
            installWallpaper(file, context)
            Logger.logInfo("InstallBase", "Installing wallpaper Completed: ${file.absolutePath}.")
            // Runs only after the wallpaper was set, and unlike PackageInstall stores no
            // packageName.
            statusDao.insertAndGetRowId(Status(content.id, content.filename!!, content.ver!!.toLong(),
                isCompleted = true))
            eventBus.postEvent(
                ReportEvent(
                content = content,
                type = Report.ReportType.CONTENT,
                msg = "-Wallpaper")
            )
        } catch (e: Exception) {
            Logger.logError("InstallBase", "Error in Installing wallpaper: ${e.message} \nContent: $content.")
            eventBus.postEvent(ReportEvent(content = content,
                error = e, type = Report.ReportType.CONTENT))
        }
        // Posted after success or failure alike, so InstallStatusEvent carries true even when
        // setting the wallpaper failed.
        eventBus.postEvent(InstallStatusEvent(true))
        eventBus.postEvent(InstallProgress(content.id))
    }

    override fun createIntent(): Intent? = null




    fun installWallpaper(file: File, context: Context) {
        val wallpaperManager = WallpaperManager.getInstance(context)
        FileInputStream(file).use { inputStream ->
            wallpaperManager.setStream(inputStream)
        }

        // use closes the stream before deletion. If setStream throws, this line is skipped and the
        // file stays on disk.
        file.delete()
    }

}
