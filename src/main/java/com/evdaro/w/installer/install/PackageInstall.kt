/*
 * Installs or uninstalls an APK content item, choosing the branch from content.isToUninstall.
 * Installation proceeds through Installer only when isUpdateAvailable finds the archive newer than
 * the installed package. Otherwise the content is recorded as completed without installing.
 * Exceptions in either branch end in a logged ReportEvent rather than reaching the caller.
 */
package com.evdaro.w.installer.install

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.evdaro.w.installer.ApkFileUpdateError
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.mobileinstaller.Installer
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import java.io.File

class PackageInstall : Installer2() {
    /**
     * Accepts any MIME type; the argument is ignored.
     */
    override fun supportsMimeType(mimeType: MimeType): Boolean {
        return true
    }

    override fun installFile(file: File, eventBus: EventBus, statusDao: StatusDao) {
        // Uninstall errors are caught here and reported as CONTENT reports, separately from the
        // install branch's handler.
        if (content.isToUninstall) {
            try {
                Installer(context).unInstallPackage(content, eventBus, statusDao)
            } catch (e: Exception) {
                Logger.logError("InstallBase", "Error in Un-Installing: $content.")
                eventBus.postEvent(
                    ReportEvent(content = content,
                        error = e, type = Report.ReportType.CONTENT)
                )
            }

        } else try {
            Logger.logInfo("InstallBase", "Installing: ${file.absolutePath}.")
            // Proceeds only for OTT data, a package not yet on the device, or a strictly higher
            // version code.
            if (isUpdateAvailable(file)) {
                val apkFile = File(file.absolutePath)
                val packageArchiveInfo: PackageInfo = context.packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath, PackageManager.GET_ACTIVITIES)
                Logger.logDebug("InstallBase", packageArchiveInfo.packageName.toString())
                // Any exception thrown by Installer is caught by the handler below.
                Installer(context).installPackage(apkFile.absolutePath, content,
                    eventBus, statusDao, preferences)

            } else {
                // No newer version: mark the content as done, then report the skipped update as an error
                file.delete()
                eventBus.postEvent(InstallStatusEvent(true))
                eventBus.postEvent(InstallProgress(content.id))
                // A null filename or ver, or a non-numeric ver, throws here after the events above
                // were already posted, and the catch below reports it.
                statusDao.insertAndGetRowId(Status(content.id, content.filename!!, content.ver!!.toLong(),
                    packageName = content._package, isCompleted = true))

                // Caught by the enclosing catch, which turns the skipped update into an error
                // ReportEvent.
                throw ApkFileUpdateError(" Apk version error while installation. Update Not Available")
            }
        } catch (e: Exception) {
            Logger.logError("InstallBase", "Error in Installing: $content.")
            eventBus.postEvent(ReportEvent(content = content,
                error = e, type = Report.ReportType.CONTENT))
        }
    }

    override fun createIntent(): Intent? {
        TODO("not implemented")
    }



    /**
     * Returns true for OTT data without reading the archive. Example: archive code 6 against
     * installed 5 gives true, while 5 against 5 gives false.
     */
    fun isUpdateAvailable(file: File): Boolean {
        if (content.isOttData) return true
        val packageManager = context.packageManager
        val info = packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        val packageName = info.packageName
        // On API levels above O_MR1, the full 64-bit longVersionCode is used, so a versionMajor
        // in the high bits is included when comparing.
        val newVersionCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) info.longVersionCode else info.versionCode.toLong()

        var result: Boolean
        // Any exception from getPackageInfo, not only a missing package, counts as a first-time
        // install and yields true.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val existingVersionCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            result = newVersionCode > existingVersionCode

            if (!result) {
                Logger.logInfo("Package", "Package $packageName have NO update")
            }
        } catch (e: Exception) {
            // Package is not installed yet
            result = true
            Logger.logInfo("Package", "Package $packageName is installing for first time")
        }
        return result
    }
}
