package com.evdaro.installer.usecase

import android.app.job.JobScheduler
import android.content.Context
import com.evdaro.installer.database.ReportDao
import com.evdaro.installer.database.TransitionHistoryDao
import com.evdaro.w.installer.ApkInstallError
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.TransitionHistory
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ReportStoreTest {
    private val reports = mutableListOf<Report>()
    private val transitions = mutableListOf<Pair<Boolean, Long>>()

    private val reportDao = object : ReportDao() {
        override fun insert(vararg entities: Report) { reports.addAll(entities) }
        override fun insertAndGetRowId(entity: Report): Long { reports.add(entity); return reports.size.toLong() }
        override fun getReports(): Single<List<Report>> = Single.just(reports)
        override fun isDeleteReportAvailableAlready(status: String, code: Int): Single<Int> = Single.just(0)
        override fun countAllReports(): Single<Int> = Single.just(reports.size)
        override fun update(entity: Report) {}
        override fun updateAll(entities: List<Report>) {}
        override fun upsert(entities: List<Report>) {}
        override fun delete(entity: Report) {}
    }
    private val transitionDao = object : TransitionHistoryDao() {
        override fun recordTransition(successful: Boolean, contentId: Long, packageName: String?): Int {
            transitions.add(successful to contentId); return 1
        }
        override fun getTransitionHistory(): Single<List<TransitionHistory>> = Single.just(emptyList())
        override fun insert(vararg entities: TransitionHistory) {}
        override fun insertAndGetRowId(entity: TransitionHistory) = 0L
        override fun update(entity: TransitionHistory) {}
        override fun updateAll(entities: List<TransitionHistory>) {}
        override fun upsert(entities: List<TransitionHistory>) {}
        override fun delete(entity: TransitionHistory) {}
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(context.getSharedPreferences("shared", 0))
    private val store = ReportStore(reportDao, transitionDao,
        EventBus(context.getSystemService(JobScheduler::class.java)), preferences)

    private fun app(id: Long) = Content(id, ver = "3", type = Content.ContentType.APPLICATION, jsonData = "").apply { _package = "com.example.app$id" }

    @Test
    fun contentReportsCarryTheCodeOfTheirOutcome() {
        store.storeReport(ReportEvent(app(7), type = Report.ReportType.CONTENT))
        store.storeReport(ReportEvent(app(8), ApkInstallError("code -4"), type = Report.ReportType.CONTENT))
        store.storeReport(ReportEvent(app(9), UnknownHostException("x"), type = Report.ReportType.CONTENT))
        store.storeReport(ReportEvent(app(10)))

        assertEquals(listOf(100L, 180L, 170L), reports.map { it.statusCode })
        assertEquals(listOf(7L, 8L, 9L), reports.map { it.externalId })
        assertEquals(3L, reports[1].version)
        assertEquals("Install Successful", reports[0].message)
        assertEquals("DNS error", reports[2].message)
    }

    @Test
    fun duringTheOttFlowReportsTurnOttAndRecordTheTransition() {
        preferences.isOTTFlow = true
        store.storeReport(ReportEvent(app(5), type = Report.ReportType.CONTENT, msg = "Uninstall Successful", statusCode = 202))
        store.storeReport(ReportEvent(app(6), ApkInstallError("failed"), type = Report.ReportType.CONTENT))

        assertEquals(Report.ReportType.OTT_CONTENT, reports[0].type)
        assertEquals(202L, reports[0].statusCode)
        assertEquals("Uninstall Successful", reports[0].message)
        assertEquals(listOf(true to 5L, false to 6L), transitions)
    }
}
