package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.installer.database.ContentDao
import com.evdaro.installer.database.FolderDao
import io.reactivex.functions.Consumer
import javax.inject.Inject

/**
 * Runs only in the OTT flow. Each package list the folder DAO emits gets a content report for
 * every item it covers.
 */
class FolderPlacementUseCase @Inject constructor(
    private val foldersDao: FolderDao,
    private val contentDao: ContentDao,
    private val preferences: Preferences,
    private val eventBus: EventBus,
    private val storeReport: ReportStore
) {

    /**
     * Does nothing unless preferences.isOTTFlow is set. The subscription is never disposed here,
     * so it stays active for as long as the DAO keeps emitting.
     */
    fun organizeFolders(transformer: Transformer<List<String>>) {
        if (preferences.isOTTFlow) {
            foldersDao.observeApplicationPackages()
                .compose(transformer)
                .map { list ->
                    contentDao.getOttContentForKeepProcessingUI().forEach { content ->
                        if (list.contains(content._package)) {
                            // A package found in the emitted list is reported with status 205 and
                            // the "moved to folder" text. All other items get status 204 with the
                            // "kept on device" text.
                            storeReport.storeReport(
                                ReportEvent(
                                    content,
                                    type = Report.ReportType.CONTENT,
                                    msg = "Application is moved to folder",
                                    statusCode = 205L
                                )
                            )
                        } else {
                            storeReport.storeReport(
                                ReportEvent(
                                    content,
                                    type = Report.ReportType.CONTENT,
                                    msg = "Application is kept on device",
                                    statusCode = 204L
                                )
                            )
                        }
                    }
                }
                .subscribe(IgnoringConsumer(), IgnoringErrorHandler())
        }
    }

    /**
     * Gets the Unit that the map step yields after forEach and throws it away.
     */
    private class IgnoringConsumer : Consumer<Unit> {

        @Throws(Throwable::class)
        override fun accept(value: Unit?) {
            onUnitReceived(value)
        }

        fun onUnitReceived(unit: Unit?) {

        }
    }

    /**
     * An error consumer is always passed so that a failed stream is dropped here. Without it,
     * RxJava would route the failure to its global error handler.
     */
    private class IgnoringErrorHandler : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable?) {
            onErrorReceived(throwable)
        }

        fun onErrorReceived(throwable: Throwable?) {

        }
    }
}
