/*
 * Runs APK installs, uninstalls and app disables through an InstallerHelper that is bound on a new
 * thread for each operation, and records the results in StatusDao and on an EventBus.
 * installPackage and unInstallPackage each write an incomplete Status row, then start a thread
 * that prepares a Looper, registers an InternalInstallerListener, binds, and loops. When the
 * helper reports ready, the listener chooses install, uninstall or disable. The finished callback
 * for that action records a completed Status on success, posts events, unbinds, removes the
 * listener and quits that thread's looper. The eventBus, preferences and file fields are shared
 * outer state, so a later call overwrites them for listeners that are still running.
 */
package com.evdaro.w.installer.mobileinstaller

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.evdaro.installer.database.StatusDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.ApkInstallError
import com.evdaro.w.installer.ApkUnInstallError
import com.evdaro.w.installer.interfaces.InstallerHelper
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import java.io.File
import java.util.ArrayList

val LOG_TAG = "MobileInstaller"

class Installer(val mContext: Context) {
    /**
     * Assigned by both entry points before their thread starts. Listener callbacks read it, so
     * reading it before either call has run throws UninitializedPropertyAccessException.
     */
    lateinit var eventBus: EventBus
    /**
     * Set only by installPackage. onInstallFinished deletes it with !!, in addition to the path
     * the helper reports.
     */
    var file: File? = null
    /**
     * Set only by installPackage. onInstallFinished reads it to set failedInstall when an install
     * fails.
     */
    lateinit var preferences: Preferences
    /**
     * Returns as soon as the worker thread starts. The outcome arrives later as
     * InstallStatusEvent, ReportEvent and InstallProgress on the given eventBus.
     */
    fun installPackage(
        packageURI: String,
        content: Content,
        eventBus: EventBus,
        statusDao: StatusDao,
        preferences: Preferences
    ) {
        this.preferences = preferences
        // The pending row is written before the archive is parsed, so it exists even if the
        // package lookup below throws.
        saveStatus(content, statusDao)
        var packageName = ""
        file = File(packageURI)
        this.eventBus = eventBus
        val pm = mContext.packageManager

        // The package name comes from the APK file itself, not from content. getPackageArchiveInfo
        // returns null for an unparseable file, and the !! on the next line then throws on the
        // caller's thread.
        val packageInfo = pm.getPackageArchiveInfo(file!!.absolutePath, PackageManager.GET_ACTIVITIES)
        packageName = packageInfo!!.packageName
        Thread(
            object : Runnable {
                override fun run() {
                    // The thread needs a looper before the listener is built, because the listener
                    // captures Looper.myLooper() so it can quit it later. loop() then blocks this
                    // thread until one of the listener's teardown paths calls quit.
                    Looper.prepare()
                    val installerHelper = InstallerHelper(mContext)
                    installerHelper.addListener(InternalInstallerListener(installerHelper, packageURI, packageName, content, statusDao))
                    // The bind result is only logged. Work begins when the helper calls
                    // notifyReady.
                    Logger.logDebug(LOG_TAG, "installPackage() bindToInstaller:" + installerHelper.bindToInstaller())
                    Looper.loop()
                }
            }
        ).start()
    }

    /**
     * No APK is involved: filePath is null and the package name comes from content._package. The
     * action is still chosen by content.isToUninstall in notifyReady, not by which entry point was
     * called.
     */
    fun unInstallPackage(content: Content, eventBus: EventBus, statusDao: StatusDao) {
        saveStatus(content, statusDao)
        this.eventBus = eventBus
        Thread(
            object : Runnable {
                override fun run() {
                    Looper.prepare()
                    val installerHelper = InstallerHelper(mContext)
                    installerHelper.addListener(
                        InternalInstallerListener(installerHelper, null, content._package!!, content, statusDao)
                    )
                    Logger.logDebug(LOG_TAG, "installPackage() bindToInstaller:" + installerHelper.bindToInstaller())
                    Looper.loop()
                }
            }
        ).start()
    }

    /**
     * One instance per operation, created on that operation's thread. It reads the outer eventBus,
     * preferences and file fields, so it depends on the most recent call's values.
     */
    inner class InternalInstallerListener(
        private val mHelper: InstallerHelper,
        private val filePath: String?,
        private val apkPackageName: String,
        private val content: Content,
        private val statusDao: StatusDao,
    ) :
        InstallerHelper.InstallerListener {
        // Created on the operation's own thread, so this is the looper that thread is running.
        private val looper = Looper.myLooper()

        /**
         * Picks exactly one action. A system or store app is disabled, and its result arrives in
         * onModifyFinished. Any other uninstall goes to startUninstall, which reports to
         * onUninstallFinished. An install goes to startInstall, which reports to
         * onInstallFinished.
         */
        override fun notifyReady() {
            Logger.logInfo(LOG_TAG, "notifyReady() mPackageName:" + apkPackageName)
            try {
                if (content.isToUninstall) {
                    // apps that cannot be uninstalled are disabled instead
                    if (PackageUtils.isSystemOrStoreApp(mContext, content._package!!)) {
                        Logger.logInfo(
                            LOG_TAG,
                            "ContentID: "
                                + content.id + " mPackageName:" + apkPackageName + " is passed to Disable"
                        )
                        mHelper.setApplicationEnabledSetting(
                            content._package!!,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        )
                    } else {
                        mHelper.startUninstall(apkPackageName)
                    }
                } else {
                    val isExt = false
                    // The path is resolved with isExt fixed to false before installing, so the
                    // helper may install from a path other than packageURI.
                    val properFilePath = mHelper.getProperFilePath(mContext, filePath!!, isExt)
                    mHelper.startInstall(properFilePath, apkPackageName)
                }
            } catch (e: InstallerHelper.InstallerHelperCustomException) {
                // Only InstallerHelperCustomException is handled here. This path posts status and
                // progress but no ReportEvent, then tears down the same way the finished callbacks
                // do.
                Logger.logDebug(LOG_TAG, "Exception: $e")
                eventBus.postEvent(InstallStatusEvent(true))
                eventBus.postEvent(InstallProgress(content.id))
                mHelper.unbindFromInstaller()
                mHelper.removeListener(this)
                looper?.quit()
            }
        }

        /**
         * Only logs. The looper keeps running and waits for a later notifyReady.
         */
        override fun notifyNotReady() {
            Logger.logInfo(LOG_TAG, "Installer::notifyNotReady()")
        }

        override fun onInstallStarted(filePath: String) {
            Logger.logInfo(LOG_TAG, "onInstallStarted() path:$filePath")
        }

        override fun onInstallStarted(filePathList: ArrayList<String>) {
            TODO("not implemented")
        }

        /**
         * A statusCode of exactly 1 counts as success, and any other value counts as failure. For
         * example, code 0 with message "x" sets failedInstall and reports "Mobile Installer Error
         * Code : 0, Error message : x".
         */
        override fun onInstallFinished(filePath: String, statusCode: Int, statusMessage: String) {
            Logger.logDebug(LOG_TAG, "Installer onInstallFinished for: ${content._package}|${content.priority}")
            // Deletes the path the helper reports. The outer file is deleted separately below,
            // since the two can differ after getProperFilePath.
            File(filePath).delete()
            val reportEvent =
                if (statusCode != 1) {
                    preferences.failedInstall = true
                    ReportEvent(
                        content,
                        ApkInstallError("Mobile Installer Error Code : $statusCode, Error message : $statusMessage"),
                        type = Report.ReportType.CONTENT
                    )
                } else {
                    // Success marks the content completed with the same id, filename and version
                    // that saveStatus used.
                    statusDao.insertAndGetRowId(
                        Status(
                            content.id, content.filename!!,
                            content.ver!!.toLong(), packageName = content._package, isCompleted = true
                        )
                    )
                    ReportEvent(content, type = Report.ReportType.CONTENT)
                }
            // Events are posted in a fixed order: status, then report, then progress. Teardown
            // follows after the APK is deleted.
            eventBus.postEvent(InstallStatusEvent(true))
            eventBus.postEvent(reportEvent)
            eventBus.postEvent(InstallProgress(content.id))
            file!!.delete()
            mHelper.unbindFromInstaller()
            mHelper.removeListener(this)
            looper?.quit()
        }

        override fun onInstallFinished(filePathList: ArrayList<String>, statusCode: Int, statusMessage: String) {
            TODO("not implemented")
        }

        override fun onDownloadStarted() {
            Logger.logDebug(LOG_TAG, "Installer::onDownloadStarted()")
        }

        override fun onDownloadUpdated(progress: Int) {
            Logger.logDebug(LOG_TAG, "Installer::onDownloadUpdated()")
        }

        override fun onDownloadFinished(percent: Int) {
            Logger.logDebug(LOG_TAG, "Installer::onDownloadFinished()")
        }

        override fun onUninstallStarted(packageName: String) {
            Logger.logDebug(LOG_TAG, "Installer::onUninstallStarted()")
        }

        /**
         * Status 1 means success, as in onInstallFinished. On any other status, the app is asked
         * to be disabled, and only the success branch posts events and quits the looper.
         */
        override fun onUninstallFinished(packageName: String, statusCode: Int, statusMessage: String) {
            Logger.logDebug(LOG_TAG, "Installer::onUninstallFinished() for Package $packageName")
            val reportEvent: ReportEvent
            if (statusCode != 1) {
                reportEvent =
                    ReportEvent(
                        content,
                        ApkUnInstallError(
                            "Mobile Installer Error Code : " +
                                statusCode + ", Error message : " + statusMessage
                        ),
                        type = Report.ReportType.CONTENT
                    )
                // fall back to disabling the app when the uninstall failed
                mHelper.setApplicationEnabledSetting(content._package!!, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            } else {
                statusDao.insertAndGetRowId(
                    Status(
                        content.id,
                        content.filename!!,
                        content.ver!!.toLong(),
                        packageName = content._package,
                        isCompleted = true
                    )
                )
                // Successful uninstalls are reported with statusCode 202 and a fixed message.
                reportEvent =
                    ReportEvent(content, type = Report.ReportType.CONTENT, msg = "Uninstall Successful", statusCode = 202)
                eventBus.postEvent(InstallStatusEvent(true))
                eventBus.postEvent(reportEvent)
                eventBus.postEvent(InstallProgress(content.id))
                mHelper.unbindFromInstaller()
                mHelper.removeListener(this)
                looper?.quit()
            }
        }

        override fun onModifyStarted(s: String) {
            Logger.logDebug(LOG_TAG, "Installer::onModifyStarted() for package: " + content._package)
        }

        /**
         * Ends the disable path from either notifyReady or a failed uninstall. The state argument
         * is not read. Unlike onUninstallFinished, both branches post events and tear down.
         */
        override fun onModifyFinished(
            packageName: String,
            statusCode: Int,
            statusMessage: String,
            state: Int
        ) {
            Logger.logDebug(LOG_TAG, "Installer::onModifyFinished() for Package $packageName")
            val reportEvent: ReportEvent
            // A failed disable is reported with ApkUnInstallError, the same error type used for
            // uninstall failures.
            if (statusCode != 1) {
                reportEvent =
                    ReportEvent(
                        content,
                        ApkUnInstallError(
                            "Mobile Installer Error Code : " +
                                statusCode + ", Error message : " + statusMessage
                        ),
                        type = Report.ReportType.CONTENT
                    )
            } else {
                statusDao.insertAndGetRowId(
                    Status(
                        content.id,
                        content.filename!!,
                        content.ver!!.toLong(),
                        packageName = content._package,
                        isCompleted = true
                    )
                )
                // Uses the same 202 code as a successful uninstall, with a different message.
                reportEvent =
                    ReportEvent(content, type = Report.ReportType.CONTENT, msg = "Disabled Successful", statusCode = 202)
            }
            eventBus.postEvent(InstallStatusEvent(true))
            eventBus.postEvent(reportEvent)
            eventBus.postEvent(InstallProgress(content.id))
            mHelper.unbindFromInstaller()
            mHelper.removeListener(this)
            looper?.quit()
        }
    }

    /**
     * Records the operation as started (isCompleted = false) before any work begins. It requires
     * content.filename and content.ver to be non-null, and ver must convert with toLong().
     */
    private fun saveStatus(content: Content, statusDao: StatusDao) {
        statusDao.insertAndGetRowId(
            Status(
                content.id, content.filename!!,
                content.ver!!.toLong(), packageName = content._package, isCompleted = false
            )
        )
    }
}
