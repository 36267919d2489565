/*
 * Runs a scheduled reporting job: it asks the report use case whether any reports are waiting and,
 * if so, sends them under the stored context id. Success clears the reports, records success for
 * the reporting stage and passes to the base resetRetryAndFinish. Any error goes through the base
 * error handler. Subscriptions are registered with the base class through addDisposable, and the
 * init block sets the shared stage and log tag fields it reads.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import com.evdaro.installer.config.AppConfig
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.installer.usecase.ReportUseCase
import javax.inject.Inject

class ReportService : BaseService() {

    @Inject
    lateinit var sendReports: ReportUseCase

    val tag: String = "ReportingService"

    init {
        mAppState = AppConfig.ProcessStage.REPORTING
        mLogTag = tag
    }


    override fun onStartJob(parameters: JobParameters?): Boolean {
        releaseResources()
        // If countReports returns null, the safe call yields null and the !! throws before any
        // subscription is registered.
        addDisposable(sendReports.countReports(DefaultTransformer())
                ?.subscribe({ isAvailable ->
                    if (isAvailable) {
                        Logger.logInfo(tag, "Records Available. Reporting Job Started at " + PackageUtils.getCurrentTimestamp() + " Retry Count:" + preferences.RETRY_COUNT)
                        subscribeToReports(parameters)
                    } else {
                        Logger.logInfo(tag, "Records not available for reporting.")
                        // An empty queue still counts as a successful reporting run, and false
                        // tells the scheduler not to reschedule.
                        reportSuccess(AppConfig.ProcessStage.REPORTING)
                        releaseResources()
                        jobFinished(parameters, false)
                    }
                }, { throwable -> handleError(throwable, parameters) })!!
        )
        return super.onStartJob(parameters)
    }

    private fun subscribeToReports(parameters: JobParameters?) {
        addDisposable(sendReports.sendReports(preferences.contextId, DefaultTransformer())
                .subscribe({ resetRetryAndFinish(parameters) }, { throwable -> handleError(throwable, parameters) }))
    }

    override fun resetRetryAndFinish(parameters: JobParameters?) {
        Logger.logInfo(tag, "Reporting: Job Executed Successfully at " + PackageUtils.getCurrentTimestamp())
        // Reports are cleared only after sendReports completes, so a failed send leaves them for
        // the next run.
        sendReports.clearReports()
        reportSuccess(AppConfig.ProcessStage.REPORTING)
        super.resetRetryAndFinish(parameters)
    }

    override fun handleError(error: Throwable, parameters: JobParameters?) {
        Logger.logVerbose(tag, "Reporting Error")
        super.handleError(error, parameters)
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        Logger.logError("MCM", "$tag::onStopJob()")
        return super.onStopJob(job)
    }

}
