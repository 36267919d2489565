package com.evdaro.installer.service

import android.app.job.JobParameters
import android.content.Context
import com.evdaro.installer.config.AppConfig.ProcessStage
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.usecase.AppTrayInstaller
import com.evdaro.installer.usecase.ContentDownloader
import com.evdaro.installer.usecase.ContentInstallFilter
import com.evdaro.installer.usecase.ContentInstallUseCase
import com.evdaro.installer.usecase.ConcurrentState
import com.evdaro.installer.usecase.ContentRepository
import com.evdaro.installer.usecase.getStrategy
import com.evdaro.installer.usecase.InstallStatusUseCase
import com.evdaro.installer.usecase.ReportStore
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.Progress
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.w.installer.ui.InstallationProgress
import javax.inject.Inject

/**
 * Download job (199502, error retry 199506): loads the content to process, filters it, downloads
 * the items all at once (the download strategy) and hands each to its installer.
 * InstallStatusUseCase reports the stage once every downloaded item has been processed.
 */
class DownloadService : BaseService() {

    @Inject
    lateinit var content: ContentRepository
    @Inject
    lateinit var downloadContent: ContentDownloader
    @Inject
    lateinit var filterContent: ContentInstallFilter
    @Inject
    lateinit var processContent: ContentInstallUseCase
    @Inject
    lateinit var progress: InstallationProgress
    @Inject
    lateinit var storeReport: ReportStore
    @Inject
    lateinit var installStatus: InstallStatusUseCase
    @Inject
    lateinit var installAppTrayLayout: AppTrayInstaller
    @Inject
    lateinit var context: Context

    init {
        mAppState = ProcessStage.DOWNLOADING
        mLogTag = "DownloadService"
    }

    override fun onStartJob(parameters: JobParameters?): Boolean {
        releaseResources()
        installStatus.reset()
        preferences.isContentFailedToDownload = false
        addDisposable(eventBus.observeEvents(ReportEvent::class.java).subscribe { storeReport.storeReport(it) })
        addDisposable(eventBus.observeEvents(Progress::class.java).subscribe { progress.progress(it) })
        addDisposable(eventBus.observeEvents(InstallStatusEvent::class.java).subscribe { installStatus.onInstallStatus(it) })
        installAppTrayLayout.installAll(DefaultTransformer())
        addDisposable(content.loadContents(DefaultTransformer())
                .flatMapMaybe { if (preferences.isOTTFlow) filterContent.filterOttContent(it) else filterContent.filterContent(it) }
                .doOnNext { progress.init(it) }
                .getStrategy(ConcurrentState) { downloadContent.fetch(it, DefaultTransformer()) }
                .subscribe({ processContent.install(it) }, { handleError(it, parameters) }, {
                    Logger.logDebug(mLogTag, "Downloads finished: ${preferences.downloadCount}")
                    // With nothing left to install, no installer reports: the stage completes here.
                    installStatus.onInstallStatus(InstallStatusEvent(false))
                    jobFinished(parameters, false)
                }))
        return super.onStartJob(parameters)
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        Logger.logError("MCM", "DownloadService::onStopJob()")
        return super.onStopJob(job)
    }
}
