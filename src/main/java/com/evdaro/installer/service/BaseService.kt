/*
 * Base for scheduled jobs: it injects dependencies, tracks RxJava subscriptions, and turns a job
 * error into either a rescheduled retry or a final failure report. A subclass does its work after
 * onStartJob, registers subscriptions through addDisposable, assigns mLogTag and mAppState, and
 * ends with resetRetryAndFinish or sends errors to handleError. handleError and
 * hasReachedRetryLimit share the retry counter in preferences. A retried failure increments it.
 * Success, the final failure and a 401 outside authentication each zero it. The finishing paths
 * clear subscriptions and event-bus events.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import android.app.job.JobService
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.config.AppConfig.ProcessStage
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ExecutionStatus
import com.evdaro.w.installer.scheduling.JobStatusEvent
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import dagger.android.AndroidInjection
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketTimeoutException
import javax.inject.Inject
import retrofit2.HttpException

abstract class BaseService : JobService() {

    @Inject
    protected lateinit var preferences: Preferences
    @Inject
    lateinit var eventBus: EventBus
    @Inject
    protected lateinit var appController: AppController
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Both must be assigned by the subclass before handleError runs, or reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLogTag: String
    lateinit var mAppState: ProcessStage

    override fun onCreate() {
        // Injection comes before super.onCreate so the injected fields are set before any job
        // callback reads them.
        AndroidInjection.inject(this)
        super.onCreate()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.logDebug("MCM", "BaseService::onStartJob()")
        // Replaces the process-wide RxJava error handler on every job start.
        setupErrorHandler()
        // True tells the scheduler the work continues asynchronously, so the job stays held until
        // jobFinished is called.
        return true
    }

    /**
     * Success path: zeroes the counter so the next failure counts from zero, clears subscriptions,
     * and finishes without rescheduling.
     */
    open fun resetRetryAndFinish(parameters: JobParameters?) {
        preferences.RETRY_COUNT = 0
        releaseResources()
        jobFinished(parameters, false)
    }

    protected open fun handleError(error: Throwable, parameters: JobParameters?) {
        var shouldReSchedule = false

        when (error) {
            is HttpException -> {
                val httpException = error as HttpException
                Logger.logError(mLogTag, httpException.message())
                Logger.logVerbose(mLogTag, "Error Code:${httpException.code()}")

                // A 401 outside the authentication stage is reported as a failure at once. During
                // authentication it is marked for rescheduling.
                if (401 == httpException.code()) {
                    if (mAppState != ProcessStage.AUTHENTICATION) {
                        // Reset retry count
                        preferences.RETRY_COUNT = 0
                        reportFailure(error, mAppState)
                    } else {
                        httpException.code()
                        shouldReSchedule = true
                    }
                } else {
                    // Only statuses other than 401 reach this branch, so it sets rescheduling to
                    // true.
                    shouldReSchedule = 401 != httpException.code()
                }
            }

            is IOException -> {
                Logger.logError(mLogTag, error.message.toString())
                shouldReSchedule = true
            }

            is SocketTimeoutException -> {
                Logger.logError(mLogTag, error.message.toString())
                shouldReSchedule = true
            }

            else -> {
                Logger.logError(mLogTag, error.message.toString())
                shouldReSchedule = true
            }
        }

        // If max retry limit reached, finish the job. Else let the scheduler decide on rescheduling
        if (hasReachedRetryLimit()) {
            Logger.logError(
                mLogTag,
                "$mLogTag Error ",
                error,
                logFirebase = true
            )
            // At the limit shouldReSchedule is not used: handleMaxRetryLimit zeroes the counter
            // and finishes without rescheduling, then the failure is reported.
            handleMaxRetryLimit(parameters, serviceName = mLogTag)
            reportFailure(error, mAppState)
            releaseResources()
        } else {
            // Example with maxRetryCount 3: at counts 0, 1 and 2 the job is retried and the count
            // goes up; at 3 the limit check returns true.
            preferences.RETRY_COUNT = preferences.RETRY_COUNT + 1
            Logger.logError(
                mLogTag,
                "$mLogTag Error: Job Rescheduled at ${PackageUtils.getCurrentTimestamp()}"
            )

            // Subscriptions are cleared before jobFinished so nothing from this run keeps working
            // after the job ends.
            releaseResources()
            // Reschedule job. False param will not reschedule job.
            jobFinished(parameters, shouldReSchedule)
        }
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        releaseResources()
        // True asks the scheduler to reschedule the stopped job. Its subscriptions are cleared
        // just before.
        return true
    }

    // A negative maximum means unlimited retries, a maximum of zero means no retries
    protected fun hasReachedRetryLimit(): Boolean {
        // Examples: max -1 never stops; max 0 stops on the first error; max 3 stops once the
        // counter reaches 3.
        return if (preferences.maxRetryCount < 0) return false else preferences.RETRY_COUNT >= preferences.maxRetryCount || preferences.maxRetryCount == 0L
    }

    protected fun handleMaxRetryLimit(parameters: JobParameters?, serviceName: String = ""): Boolean {
        Logger.logError("MCM", "$serviceName:: Max Retry Limit reached. Rescheduling stopped..")

        // Reset retry count
        preferences.RETRY_COUNT = 0
        jobFinished(parameters, false)
        return false
    }

    protected fun reportSuccess(jobType: ProcessStage) {
        // Report job success
        appController.handleJobEvent(
            JobStatusEvent(
                jobType,
                ExecutionStatus.EXECUTION_SUCCESSFUL
            )
        )
    }

    protected fun reportFailure(error: Throwable, jobType: ProcessStage) {
        // Report job failure
        appController.handleJobEvent(
            JobStatusEvent(
                jobType,
                ExecutionStatus.EXECUTION_FAILED,
                error
            )
        )
    }

    private fun setupErrorHandler() {
        RxJavaPlugins.setErrorHandler(UndeliverableErrorHandler)
    }

    protected fun releaseResources() {
        // clear disposes each tracked subscription but, unlike dispose, leaves the container
        // usable for later additions.
        disposables.clear()
        eventBus.clearEvents()
    }

    protected fun addDisposable(disposable: Disposable): Boolean {
        return disposables.add(disposable)
    }
}
