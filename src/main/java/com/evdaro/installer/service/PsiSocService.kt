/*
 * Runs PSI SOC checks as a scheduled job whose end is signalled through the event bus. onStartJob
 * subscribes for JobPsiStatusEvent and then starts the checker. The handler releases resources and
 * finishes the job with the reschedule flag carried by the event.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.usecase.PsiSocChecker
import javax.inject.Inject

/**
 * Job for psi soc checks
 */
class PsiSocService : BaseService() {

    /**
     * Posted on the event bus to end the job; sendToReschedule becomes the wantsReschedule
     * argument of jobFinished.
     */
    data class JobPsiStatusEvent(val job: JobParameters, val sendToReschedule: Boolean)

    @Inject
    internal lateinit var mSmfProperties: DeviceProvisioner

    @Inject
    internal lateinit var mGetPsiSocList: PsiSocChecker

    override fun onStartJob(job: JobParameters?): Boolean {
        Logger.logInfo("PsiSocService", "Job Started at ${PackageUtils.getCurrentTimestamp()}")
        val handler: (JobPsiStatusEvent) -> Unit = ::closeService
        // The subscription is registered before execute, so the handler is already listening while
        // the checker runs.
        addDisposable(eventBus.observeEvents(JobPsiStatusEvent::class.java).subscribe(handler))

        mGetPsiSocList.execute(job)
        return super.onStartJob(job)
    }

    private fun closeService(event: JobPsiStatusEvent) {
        Logger.logInfo("PsiSocService", "Job Ended at ${PackageUtils.getCurrentTimestamp()}")
        releaseResources()
        jobFinished(event.job, event.sendToReschedule)
    }
}
