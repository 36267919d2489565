package com.evdaro.installer.usecase

import android.content.Context
import com.google.gson.Gson
import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.database.ReportDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.api.ReportBody
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.security.KeyStor
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Named

class ReportUseCase @Inject constructor(
    @param:Named("CLIENT_JSON") private val mtsApi: DeviceApi,
    private val context: Context,
    private val reportDao: ReportDao
) {

    @Inject
    lateinit var mKeyStore: KeyStor

    /**
     * Holds the list read by the most recent sendReports for clearReports to write back. It stays
     * empty until then.
     */
    private var reports: List<Report> = emptyList()

    /**
     * Posts all stored reports after saving a JSON copy to Report.json.
     */
    fun sendReports(deviceId: Long, transformer: Transformer<List<Report>>): Completable {
        return reportDao.getReports()
            .compose(transformer)
            .map { reports ->
                this.reports = reports
                Logger.logDebug(ReportsTag.TAG, reports.toString())
                ReportBody(reports)
            }
            .flatMapCompletable {
                Logger.logDebug("MCM",it.toString())
                Logger.logDebug("MCM", "Report Body  "+ Gson().toJson(it).toString())
                PackageUtils.saveReportText(Gson().toJson(it).toString(), "Report.json", context)
                // A null token throws inside flatMapCompletable, which turns it into an error of
                // the Completable.
                mtsApi.reportDeviceStatus(deviceId, buildAuthHeaders(), it)
            }
    }

    /**
     * Maps the stored count to a flag: 0 gives false, and 3 gives true.
     */
    fun countReports(transformer: Transformer<Int>): Single<Boolean> {
        return reportDao.countAllReports()
            .compose(transformer)
            .map(ReportCountPredicate::hasReports)
    }

    /**
     * Upserts the list captured by the last sendReports, which is empty if none has emitted yet.
     */
    fun clearReports() {
        reportDao.upsert(reports)
    }

    private fun buildAuthHeaders(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            this["Authorization"] = "Bearer ${mKeyStore.getToken()!!}"
            this["Accept"] = "application/json"
        }
    }

    private object ReportCountPredicate {
        fun hasReports(reportCount: Int): Boolean {
            return reportCount > 0
        }
    }
}
