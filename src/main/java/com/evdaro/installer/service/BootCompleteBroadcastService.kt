/*
 * Runs the boot-complete stage as a scheduled job. It checks asynchronously whether the device is
 * provisioned. If it is, the job passes boot-complete handling to appController and finishes with
 * the retry count reset. An unprovisioned device or a failed check goes to the base class
 * handleError, which decides what happens next.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.reactive.DefaultTransformer
import javax.inject.Inject

class BootCompleteBroadcastService : BaseService() {

    init {
        // Uses the same AUTHENTICATION stage value as AuthenticationService rather than a stage of
        // its own.
        mAppState = AppConfig.ProcessStage.AUTHENTICATION
        mLogTag = "BootCompleteBroadcastService"
    }


    @Inject
    lateinit var mSmfProperties: DeviceProvisioner

    @Inject
    lateinit var mFirebaseComponents: RemoteConfigManager

    override fun onStartJob(parameters: JobParameters?): Boolean {
        Logger.logInfo("BootCompleteBroadcastService", "Job Started at " +
                "${PackageUtils.getCurrentTimestamp()} Retry count : ${preferences.RETRY_COUNT}")

        addDisposable(mSmfProperties.checkProvisionedAsync()
                .compose(DefaultTransformer())
                .subscribe(
                        {
                            if (it) {
                                Logger.logVerbose("BootCompleteBroadcastService", "Device provisioned.")
                                // Passing null hands control to appController with no intent. The
                                // job then ends with the retry count reset and no reschedule.
                                appController.handleBootComplete(null)
                                resetRetryAndFinish(parameters)
                            } else {

                                Logger.logDebug("BootCompleteBroadcastService", "Device Not provisioned. Client would execute after device Provisioning")
                                Logger.logVerbose("BootCompleteBroadcastService", "Device Not provisioned.")
                                // An unprovisioned device is treated as an error, so it follows
                                // the same path as a failed check.
                                handleError(Exception("Device Not Provisioned"), parameters)
                            }
                        },
                        {
                            handleError(it, parameters)
                            Logger.logVerbose("BootCompleteBroadcastService", "Device Not provisioned.")
                        }
                ))
        // Returns at once; the provisioning result arrives later through the subscription above.
        return super.onStartJob(parameters)
    }
}
