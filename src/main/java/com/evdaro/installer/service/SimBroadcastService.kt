/*
 * Runs a job that reacts to a SIM broadcast. It counts attempts in preferences and stops at the
 * limit, then checks that setup was triggered, that no client process is running and that no
 * earlier SIM SOC job is pending. When those checks pass and the provisioner's checks succeed, it
 * may fetch SOCs and then calls triggerMcmSetup; every branch emits false. The
 * isSimChangeTriggered flag is set while checking and cleared when the chain ends, whether it
 * succeeds or fails.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.logging.SimSocTask
import com.evdaro.w.installer.reactive.DefaultTransformer
import io.reactivex.Single
import javax.inject.Inject

class SimBroadcastService : BaseService() {
    @Inject
    lateinit var mGetSimSoc: SimSocTask
    @Inject
    lateinit var mSmfProperties: DeviceProvisioner
    @Inject
    lateinit var mFirebaseComponents: RemoteConfigManager

    override fun onStartJob(parameters: JobParameters?): Boolean {
        val context = PackageUtils.getCurrentTimestamp()
        // Postfix increment: retryCount logs the stored value, while the check below sees the
        // incremented one. A stored 4 logs 4, becomes 5 and stops, so only stored values 0 to 3
        // reach the checks.
        val retryCount = preferences.simBroadcastRetry++
        Logger.logInfo(TAG, "Job Started at $context Retry count : $retryCount")
        if (preferences.simBroadcastRetry >= 5) {
            Logger.logInfo(TAG, "SimBroadcast max retries exhausted : Service stopped");
            jobFinished(parameters, false)
            return super.onStartJob(parameters)
        }
        addDisposable(Single.just(false)
            .compose(DefaultTransformer())
            .flatMap {
                // The third clause passes when simSocTriggered is false or when no job with id
                // 199408 is pending in the scheduler.
                val checkPredicate = appController.isMcmTriggered() &&
                        !preferences.isClientProcessRunning &&
                        (!preferences.simSocTriggered || appController.jobScheduler.getPendingJob(199408) == null)
                return@flatMap if (checkPredicate) {
                    preferences.isSimChangeTriggered = true
                    Logger.logInfo(TAG,
                            "MCM checking for SIM change")
                    if (!mSmfProperties.isNotServiceActive()) {
                        Logger.logInfo(TAG,
                                "SIM is not changed")
                        return@flatMap Single.just(false)
                    }

                    // Runs before the SIM type check, so the OTT path can fetch SOCs even when
                    // that check later ends the chain.
                    checkOttSwapReceiver()

                    if (!mSmfProperties.isBoostOrBoostNew()) {
                        Logger.logInfo(TAG,
                            "MCM is not on ACME (Yellow or Orange) SIM Ignoring the broadcast")
                        return@flatMap Single.just(false)
                    }

                    Logger.logVerbose(TAG,
                            "MCM is Triggered for Orange SIM Re-Branding process")
                    appController.triggerMcmSetup(false)
                    Single.just(false)

                } else {
                    Logger.logInfo(TAG,
                            "MCM is running or waiting to be triggered by OEM")
                    Single.just(false)
                }
            }
            .subscribe({
                preferences.isSimChangeTriggered = false
                Logger.logDebug(TAG, "MCM completed the SIM Broadcast Service")
                // The emitted boolean is ignored; rescheduling depends only on
                // isDeviceXPCheckFailed.
                jobFinished(parameters, preferences.isDeviceXPCheckFailed)
            }, { throwable ->
                preferences.isSimChangeTriggered = false
                Logger.logError(TAG,
                        "MCM completed the SIM Broadcast Service", throwable, true)
                // Any error in the chain asks the scheduler to reschedule.
                jobFinished(parameters, true)
            }))
        return super.onStartJob(parameters)
    }

    private fun checkOttSwapReceiver() {

        // A true remote config flag skips the SOC fetch; otherwise fetchSocs runs only when
        // isOttEnabled is true.
        if(mFirebaseComponents.remoteConfig.getBoolean("isOTTSimCheckDisabled")){
            Logger.logDebug(TAG, "OTT SIM swap receiver is disabled")
            return
        } else {
            Logger.logDebug(TAG, "OTT SIM swap receiver is enabled")
        }
        Logger.logDebug(TAG, "OTT SIM swap receiver triggered")
        if (mSmfProperties.isOttEnabled()) {
            mGetSimSoc.fetchSocs()
        }
    }

    companion object {
        private const val TAG = "SimBroadcastService"
    }
}
