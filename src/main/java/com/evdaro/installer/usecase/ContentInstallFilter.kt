/*
 * Decides, for each Content item, whether it should be installed, updated or removed on this
 * device, and writes skipped outcomes to the status table. filterContent and filterOttContent run
 * the decision inside a Maybe, set isToInstall on the item and emit it only when that flag is
 * true. Both increment preferences.downloadCount for items they will act on. shouldInstall drives
 * the choice: the branding flag blocks everything, applications go through determineOperation, and
 * other types depend on isInstalled. determineOperation compares the catalog version with the
 * stored status and the installed package.
 */
package com.evdaro.installer.usecase

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.database.StatusDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import io.reactivex.Maybe
import javax.inject.Inject

class ContentInstallFilter @Inject constructor(
        private val statusDao: StatusDao,
        private val preferences: Preferences,
        private val eventBus: EventBus,
        private val context: Context
) {

    /**
     * The count from countStatuses is ignored and only starts the chain. ver must be non-null and
     * numeric, or toLong throws before any work. Delete operations also make shouldInstall return
     * true, so items to remove pass the final filter with isToUninstall set, and consumers must
     * check that flag.
     */
    fun filterContent(content: Content): Maybe<Content> {
        return statusDao
                .countStatuses(content.id, content.ver!!.toLong())
                .map {
                    Logger.logInfo(
                            "FilterContent",
                            "=================Filter Start==========================================")
                    // This is set before shouldInstall because determineOperation and the
                    // non-application branch read isInstalled.
                    content.isInstalled = statusDao.hasStatus(content.id)
                    Logger.logDebug(
                            "FilterContent",
                            "Content " + content._package + " isInstalled in past? : " + content.isInstalled)
                    content.isToInstall = shouldInstall(content)
                    Logger.logInfo(
                            "FilterContent",
                            "Content " + content.filename + " isToProcess: " + content.isToInstall)
                    Logger.logInfo(
                            "FilterContent",
                            "===========================================================")
                    // Items that will not be acted on get a completed status at this version, so
                    // isNewerThanStored compares against it on later runs.
                    if (!content.isToInstall && !content.isToUninstall) {
                        recordStatus(content)
                    } else {
                        // Counts both installs and removals, since either may need work
                        // downstream.
                        preferences.downloadCount = preferences.downloadCount + 1
                    }
                    content
                }
                .filter { it.isToInstall }

    }

    /**
     * Makes the same decision without the status-table lookup, so isInstalled keeps whatever value
     * the item already carries. Only items with isToInstall set raise downloadCount here.
     */
    fun filterOttContent(content: Content): Maybe<Content> {
        return Maybe.just(content)
                .map {
                    Logger.logInfo(
                            "FilterContent",
                            "================= OTT:: Filter Start==========================================")
                    it.isToInstall = shouldInstall(it)
                    Logger.logInfo(
                            "FilterContent",
                            "Content " + content.filename + " isToProcess: " + content.isToInstall)
                    Logger.logInfo(
                            "FilterContent",
                            "===========================================================")
                    if(content.isToInstall)
                        preferences.downloadCount = preferences.downloadCount + 1
                    it
                }
                .filter { it.isToInstall }
    }

    private fun shouldInstall(content: Content): Boolean {
        if (preferences.isMCMBrandingCompleted) { // no installation on mcm branded devices
            // Recording the item as completed makes later runs treat it as handled.
            recordStatus(content)
            return false
        }

        if (content.type === Content.ContentType.APPLICATION) {
            val status = statusDao.getStatus(content.id)
            // Results 2 (update) and 3 (delete) proceed unconditionally, 1 (add) depends on the
            // install scope, and 0 falls to the cleanup branch.
            when (determineOperation(content)) {
                3, 2 -> return true
                1 -> {
                    Logger.logDebug(
                            "FilterContent",
                            "New Apk Detected for addition:" + content.filename)
                    Logger.logDebug(
                            "FilterContent", "Content State is:" + content.installContentState)
                    // INSTALL_IN_ALL or states 200–203 install whatever the OOBI state. Other
                    // states must match whether the OOBI flow has run. For example,
                    // isOobiFlowExecuted false with INSTALL_IN_NON_OOBI is skipped.
                    if (content.installContentState == AppConfig.InstallScope.INSTALL_IN_ALL.value
                            || content.installContentState == 200
                            || content.installContentState == 201
                            || content.installContentState == 202
                            || content.installContentState == 203) {
                        Logger.logInfo(
                                "FilterContent",
                                "Content State is 2. So installing despite OOBI/Non-OOBI flow")
                    } else if (!preferences.isOobiFlowExecuted && content.installContentState == AppConfig.InstallScope.INSTALL_IN_OOBI.value) { // Install only OOBI content
                        Logger.logInfo(
                                "FilterContent",
                                "Installing app " + content.filename + " as it is OOBI flow")
                    } else if (preferences.isOobiFlowExecuted && content.installContentState == AppConfig.InstallScope.INSTALL_IN_NON_OOBI.value) { // Install all other contents excluding OOBI contents
                        Logger.logInfo(
                                "FilterContent",
                                "Installing app " + content.filename + " as it is Non-OOBI flow")
                    } else {
                        Logger.logInfo(
                                "FilterContent",
                                "Skipping installation of " + content.filename + " as it is not intended for this(as " + content.installContentState + " ) flow.")
                        return false
                    }
                    return true
                }
                else -> {
                    // This runs only for an application with an unfinished status row. The
                    // downloaded file is deleted, the status is closed as completed and a CONTENT
                    // report is posted. Without a status row nothing is written.
                    if (status != null && !status.isCompleted) {
                        val file = content.getFileLocation(context)
                        if (file.exists()) {
                            file.delete()
                        }
                        recordStatus(content)
                        reportContent(content)
                    }
                    return false
                }
            }
        }
        // Non-application content installs only when isInstalled is false.
        return !content.isInstalled
    }

    /**
     * @return 0 for no operation, 1 for add, 2 for update, 3 for delete
     */
    private fun determineOperation(content: Content): Int {
        val pkgName = content._package
        var operation = 0
        // The OTT path looks only at installed-and-enabled state and the server state. For
        // example, state 201 with the package absent gives 1, while state 300 with the package
        // disabled gives 0. States outside both lists give 0.
        if (preferences.isOTTFlow) {
            val isInstalled = PackageUtils.isInstalledAndEnabled(context, pkgName!!)
            if ((isNewerThanInstalled(content) || !isInstalled) && (content.installContentState == 200 || content.installContentState == 201 || content.installContentState == 202 || content.installContentState == 203)) {
                operation = 1
                Logger.logInfo(
                        "FilterContent",
                        "OTT:Package " + pkgName + " identified for Add Operation")
            } else if (isInstalled && (content.installContentState == 300 || content.installContentState == 301 || content.installContentState == 401 || content.installContentState == 402)) { // delete operation
                operation = 3
                content.isToUninstall = true
                Logger.logInfo(
                        "FilterContent",
                        "OTT:Package " + pkgName + " identified for Delete Operation")
            }
        } else {
            // A package that is missing but has a past status counts as removed by the user, so it
            // is not reinstalled.
            if (!PackageUtils.isPackageInstalled(context, pkgName!!)) {
                if (!content.isInstalled) { // never installed in past
                    operation = 1
                    Logger.logInfo(
                            "FilterContent",
                            "Package " + pkgName + " is identified to be installing for first time")
                } else { // uninstalled in past.
                    operation = 0
                    Logger.logInfo(
                            "FilterContent",
                            "Package " + pkgName + " is Un-installed by user in past. So skipping")
                }
            } else {
                // Prefers the stored status version over the package manager's.
                val isNewerContent = isNewerThanStored(content)
                // state 3 before the OOBI flow ran, or state 4, marks the package for removal
                if ((preferences.isOobiFlowExecuted || content.installContentState != 3) && content.installContentState != 4) {
                    if (isNewerContent) {
                        operation = 2
                        Logger.logInfo(
                                "FilterContent",
                                "Package " + pkgName + " identified for Update Operation")
                    } else {
                        Logger.logInfo(
                                "FilterContent",
                                "Package $pkgName already available and does not have a update.")
                    }
                } else {
                    operation = 3
                    Logger.logInfo(
                            "FilterContent",
                            "Package " + pkgName + " identified for Delete Operation")
                    content.isToUninstall = true
                }
            }
        }
        // When the item is this app's own package and is newer than the running build, the result
        // is forced to 2 and updateAvailable is set, overriding any earlier result.
        if (pkgName == context.packageName && isNewerThanInstalled(content)) {
            Logger.logInfo("FilterContent", "MCM Update Available")
            preferences.updateAvailable = true
            operation = 2
        }
        return operation
    }

    private fun isNewerThanStored(content: Content): Boolean {
        // For example, a stored version of 5 and ver "6" gives true. Without a status row the
        // installed package version decides.
        val status = statusDao.getStatusById(content.id)
        return if (status != null) {
            status.version < content.ver!!.toLong()
        } else {
            isNewerThanInstalled(content)
        }
    }

    private fun isNewerThanInstalled(content: Content): Boolean {
        val pm = context.packageManager
        val pkg = content._package
        val version = content.ver
        // Any exception counts as newer, so a package that is not installed, or a missing or
        // non-numeric ver, is treated as needing installation.
        return try {
            val pInfo = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            val versionCode: Long
            versionCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                // longVersionCode exists from API 28 on, with versionMajor in its high 32 bits.
                pInfo.longVersionCode
            } else {
                pInfo.versionCode.toLong()
            }
            // For example, ver "12" against an installed versionCode of 10 gives true; equal
            // versions give false.
            version!!.toLong() > versionCode
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Writes a completed row keyed by the external id with the catalog version. filename and ver
     * must be non-null.
     */
    private fun recordStatus(content: Content) {
        val id = content.id
        val tag = content.filename!!
        val version = content.ver!!.toLong()
        val pkg = content._package
        statusDao.insertAndGetRowId(
                Status(externalId = id, tag = tag, version = version, packageName = pkg, isCompleted = true))
    }

    private fun reportContent(content: Content) {
        // Posts a CONTENT report event on the bus.
        eventBus.postEvent(ReportEvent(content = content, type = Report.ReportType.CONTENT))
    }
}
