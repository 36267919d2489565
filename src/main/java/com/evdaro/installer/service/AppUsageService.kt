package com.evdaro.installer.service

import android.app.job.JobParameters
import android.content.Context
import com.evdaro.installer.config.AppConfig.ProcessStage
import com.evdaro.installer.database.AppUsageDao
import com.evdaro.installer.database.AppUsageRequestInfoDao
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.usecase.AppUsageRequestSync
import com.evdaro.installer.usecase.AppUsageUseCase
import com.evdaro.w.installer.model.db.AppUsage
import com.evdaro.w.installer.reactive.DefaultTransformer
import io.reactivex.Single
import retrofit2.HttpException
import javax.inject.Inject

/**
 * App usage job (199505): collects the usage of the requested packages through the SMF library,
 * stores it and reports it to the server.
 */
class AppUsageService : BaseService() {

    @Inject
    lateinit var sendAppUsage: AppUsageUseCase
    @Inject
    lateinit var smfProperties: DeviceProvisioner
    @Inject
    lateinit var appUsageDao: AppUsageDao
    @Inject
    lateinit var appUsageReqDao: AppUsageRequestInfoDao
    @Inject
    lateinit var appUsageData: AppUsageRequestSync
    @Inject
    lateinit var context: Context

    data class AppUsageRequestBody(val packageName: String?, val intervalType: Int, val startDate: Long,
                                   val endDate: Long, val cntId: Long)

    data class AppUsageResponseBody(val cntId: Long, val list: List<AppUsage>)

    init {
        mAppState = ProcessStage.APP_USAGE
        mLogTag = "AppUsageService"
    }

    override fun onStartJob(parameters: JobParameters?): Boolean {
        releaseResources()
        preferences.startAppUsageCollect = System.currentTimeMillis()
        addDisposable(Single.fromCallable {
                    appUsageReqDao.getRequestInfos().filter { it.isEnabled && it.enableCollect }.map {
                        AppUsageRequestBody(it.packageName, it.interval.value, it.startDate,
                                preferences.startAppUsageCollect, it.id)
                    }
                }
                .map(AppUsageRecordPassthrough)
                .map { requests -> requests.forEach { appUsageDao.updateAll(smfProperties.getAppUsage(it).list) } }
                .flatMap { appUsageDao.countAppUsages() }
                .map(HasRecordsCheck)
                .compose(DefaultTransformer())
                .subscribe({ isAvailable ->
                    if (isAvailable) {
                        sendUsage(parameters)
                    } else {
                        reportSuccess(ProcessStage.APP_USAGE)
                        resetRetryAndFinish(parameters)
                    }
                }, { throwable -> handleError(throwable, parameters) }))
        return super.onStartJob(parameters)
    }

    private fun sendUsage(parameters: JobParameters?) {
        addDisposable(sendAppUsage.sendUsage(preferences.contextId, DefaultTransformer(), preferences.carrierID.orEmpty())
                .subscribe({
                    sendAppUsage.clearUsages()
                    reportSuccess(ProcessStage.APP_USAGE)
                    resetRetryAndFinish(parameters)
                }, { throwable -> handleError(throwable, parameters) }))
    }

    override fun handleError(error: Throwable, parameters: JobParameters?) {
        // AppController runs app usage again once the re-authentication succeeds.
        if (error is HttpException && error.code() == 401) preferences.isAppUsageServiceAuthFailed = true
        super.handleError(error, parameters)
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        Logger.logError("MCM", "AppUsageService::onStopJob()")
        return super.onStopJob(job)
    }
}
