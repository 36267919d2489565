/*
 * Counts finished installs against the download count kept in Preferences. Once the two counts are
 * equal, it marks installation complete and reports a successful downloading stage to
 * AppController. onInstallStatus runs once per install event, and reset clears the counters and
 * flag so a new batch starts from zero.
 */
package com.evdaro.installer.usecase

import com.evdaro.installer.config.AppConfig
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ExecutionStatus
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.JobStatusEvent

import javax.inject.Inject

class InstallStatusUseCase @Inject constructor(
    var eventBus: EventBus,
    var preferences: Preferences,
    var appController: AppController
) {

    fun onInstallStatus(installStatusEvent: InstallStatusEvent) {
        if (installStatusEvent.isInstalled) {
            Logger.logDebug("InstallStatus", "onInstallFinished() Process Count :${preferences.processedCount}")
            // Only successful installs advance the processed count; failed ones are just logged.
            preferences.processedCount = preferences.processedCount + 1
        } else {
            Logger.logDebug("InstallStatus", "InstallTest() count ${preferences.processedCount}" +
                    "   " + preferences.downloadCount)
        }
        Logger.logDebug("InstallStatus", "Installed Count = ${preferences.processedCount}" + " \nDownload Count= " + "${preferences.downloadCount}")

        // Report completion once, when every downloaded item has been processed
        if (isDownloadComplete() && !preferences.isInstallCompeted) {
            // Setting the flag first stops later events with equal counts from sending the job
            // event again.
            preferences.isInstallCompeted = true
            if (!preferences.isOobiFlowExecuted)
                // The completion report is only requested when the Oobi flow has not already run.
                preferences.reportMcmComplition = true

            Logger.logDebug("InstallStatus", "Content Installation Completed..!")
            appController.handleJobEvent(JobStatusEvent(
                    AppConfig.ProcessStage.DOWNLOADING, ExecutionStatus.EXECUTION_SUCCESSFUL))
        }
    }

    private fun isDownloadComplete(): Boolean {
        // Uses exact equality: 3 downloads and 3 processed is complete, and so are 0 and 0.
        return (preferences.downloadCount == preferences.processedCount)
    }

    /**
     * Leaves reportMcmComplition and isOobiFlowExecuted unchanged.
     */
    fun reset() {
        preferences.downloadCount = 0
        preferences.processedCount = 0
        preferences.isInstallCompeted = false
    }
}
