package com.evdaro.installer.usecase

import android.content.Context
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.install.Installer2
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

class ContentInstallUseCase @Inject constructor(
    private val statusDao: StatusDao,
    private val eventBus: EventBus,
    private val context: Context,
    private val preferences: Preferences
) {

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Starts the installer built for this content. Failures are posted as a content report and
     * also logged.
     */
    fun install(content: Content) {
        var disposable: Disposable? = null
        val current = Installer2.create(context, content, preferences)
            .install(eventBus, statusDao)
            .doOnTerminate { disposable?.let { disposables.delete(it) } }
            .subscribe(
                {
                    handleContent(content)
                },
                {
                    reportError(content, it)
                }
            )
        disposable = current
        // The doOnTerminate above removes only this install from the composite. An install that
        // has already ended is not added.
        if (!current.isDisposed) disposables.add(current)
    }

    private fun handleContent(content: Content) {
    }

    /**
     * Posts the throwable as a CONTENT report before logging it.
     */
    private fun reportError(content: Content, e: Throwable) {
        eventBus.postEvent(ReportEvent(content, e, type = Report.ReportType.CONTENT))
        Logger.logError(
            ProcessContentTag.TAG,
            "MtsError during installation",
            e)
    }
}
