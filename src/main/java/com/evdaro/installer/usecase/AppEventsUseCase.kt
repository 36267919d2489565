/*
 * Turns package-removed and first-launch events into stored reports and, when allowed, starts
 * reporting through the passed AppController. Each event looks up the package's content on the IO
 * scheduler and maps it to an ID with the helper objects. It falls back to a fixed ID when the
 * lookup throws EmptyResultSetException. Removals with the fallback ID for packages outside both
 * filter lists go to the delete tracking table instead, and sendPendingDeleteReports later turns
 * tracked removals into uninstall reports.
 */
package com.evdaro.installer.usecase

import androidx.room.EmptyResultSetException
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.database.ContentDao
import com.evdaro.installer.database.DeletedAppTrackerDao
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.DeletedAppTracker
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.w.installer.security.KeyStor
import com.evdaro.installer.logging.Logger
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Holds no state of its own; every decision reads Preferences at call time.
 */
class AppEventsUseCase @Inject constructor(
    private val deletedAppTrackingDao: DeletedAppTrackerDao,
    private val contentDao: ContentDao,
    private val storeReport: ReportStore,
    private val preferences: Preferences,
    private val mKeyStore: KeyStor,
) {
    fun onPackageRemoved(packageName: String, mAppController: AppController) {
        // No observeOn follows, so both callbacks, including the database writes in
        // trackDeletedAppRecord, run on an IO thread. When isOTTFlow is set or installContentState
        // is 3, the content is filtered out and neither callback runs, so nothing is tracked.
        contentDao.findContentByPackage(packageName)
            .subscribeOn(Schedulers.io())
            .filter { !preferences.isOTTFlow }
            .filter(ContentActiveFilter)
            .map(ContentIdMapper)
            .subscribe(
                { id ->
                    Logger.logDebug(TAG, "ACTION_PACKAGE_REMOVED ID $id")
                    trackDeletedAppRecord(id, packageName, mAppController)
                },
                { throwable ->
                    // EmptyResultSetException - Record is not available.
                    // If record not found it's likely app/content is not installed via MCM but by other means,
                    // so we use fallback ID.

                    if (throwable is EmptyResultSetException) {
                        // Only EmptyResultSetException gets the fallback; any other error ends the
                        // event with nothing stored.
                        trackDeletedAppRecord(1006, packageName, mAppController)
                    }
                }
            )
    }

    private fun trackDeletedAppRecord(
        id: Long,
        packageName: String,
        appController: AppController
    ) {
        // Example: a package absent from both lists whose ID fell back to 1006 goes to the
        // tracking table. The same package with a real ID, or one listed in either filter, goes to
        // the report branch. A null list counts as not containing the package.
        val record = DeletedAppTracker(id, packageName)

        // Unknown ID for an app outside both filter lists: keep it in the delete tracking DB instead of reporting
        if ((preferences.listDeletedAppFilter?.contains(packageName) != true && id == 1006L)
            && preferences.listOTTAppFilter?.contains(packageName) != true
        ) {
            // sendPendingDeleteReports later queries this table with listDeletedAppFilter.
            val rowId = deletedAppTrackingDao.insertAndGetRowId(record)
            Logger.logVerbose(TAG, "$packageName not installed by MCM.")
            Logger.logDebug(
                TAG,
                "$packageName not part of app list for which report to be collected. " +
                        "Storing to Delete DB ID:$rowId"
            )
        } else {
            Logger.logVerbose(
                TAG,
                "$packageName was installed by MCM or is part of Applist."
            )
            Logger.logDebug(
                TAG,
                "Either $packageName is installed by MCM or it is into the list of app" +
                        " for which report to be collected." +
                        "Storing to Reporting DB"
            )
            // Stored whether or not sendReportIfEligible goes on to start reporting.
            storeReport.storeUninstallReport(record)
            //TODO Check response
            sendReportIfEligible(appController)
        }
    }


    /**
     * Same lookup-then-report flow as onPackageRemoved but with no filters. A non-positive ID and
     * a missing record both report 1003, so every first launch is stored unless another error
     * occurs.
     */
    fun onPackageFirstLaunch(packageName: String, mAppController: AppController) {
        contentDao.getContentId(packageName)
            .subscribeOn(Schedulers.io())
            .map(FirstLaunchIdMapper)
            .subscribe(
                { id ->
                    Logger.logDebug(TAG, "ACTION_PACKAGE_FIRST_LAUNCH ID $id")
                    //TODO Check response and log accordingly
                    storeReport.storeReport(
                        ReportEvent(
                            type = Report.ReportType.FIRSTLAUNCH,
                            packageName = packageName,
                            id = id
                        )
                    )
                    sendReportIfEligible(mAppController)
                },
                { throwable ->
                    if (throwable is EmptyResultSetException) {
                        Logger.logDebug(TAG, "handled EmptyResultSetException()")
                        storeReport.storeReport(
                            ReportEvent(
                                type = Report.ReportType.FIRSTLAUNCH,
                                packageName = packageName,
                                id = 1003
                            )
                        )
                        sendReportIfEligible(mAppController)
                    }
                }
            )
    }

    /**
     * Requires isReportingAllowed and no running client process; deviceEventToBeReported is set
     * before startReportingProcess is called.
     */
    private fun sendReportIfEligible(appController: AppController) {
        if (isReportingAllowed() && !preferences.isClientProcessRunning) {
            preferences.deviceEventToBeReported = true
            appController.startReportingProcess()
        } else {
            Logger.logInfo(TAG, "isToSendReport:: False. Unable to send report")
        }
    }

    /**
     * Needs a positive contextId and an available key store token; a contextId of 0 blocks all
     * sending.
     */
    private fun isReportingAllowed(): Boolean {
        return preferences.contextId > 0 &&
                mKeyStore.isTokenAvailable()
    }

    /**
     * Only logs when the filter list is null or empty.
     */
    fun sendPendingDeleteReports() {
        if (!preferences.listDeletedAppFilter.isNullOrEmpty()) {

            deletedAppTrackingDao.getDeletedApps(preferences.listDeletedAppFilter!!.toList())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { deletedAppRecords ->
                        if (deletedAppRecords.isNotEmpty()) {
                            deletedAppRecords.forEach { record ->
                                Logger.logVerbose(
                                    TAG,
                                    "Sending Delete report for ${record.packageName}"
                                )
                                // Only a positive result from storeUninstallReport marks the
                                // tracker row as reported and writes it back; otherwise the row
                                // stays unchanged.
                                if (storeReport.storeUninstallReport(record) > 0) {
                                    val isRowUpdated = deletedAppTrackingDao.update(
                                        record.apply { isReportSend = true }
                                    )
                                    Logger.logDebug(TAG, "Row Inserted?:$isRowUpdated")
                                }
                            }
                        } else {
                            Logger.logVerbose(
                                TAG,
                                "Records not available. User didn't delete any of the apps from the list"
                            )
                        }
                    }, DeleteErrorLogger
                )
        } else {
            Logger.logDebug(TAG, "No List Available App Delete tracking")
        }
    }

}
