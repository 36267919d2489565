package com.evdaro.installer.usecase

import android.content.Context
import com.google.gson.Gson
import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.database.AppUsageDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.AppUsageReportBody
import com.evdaro.w.installer.model.db.AppUsage
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.security.KeyStor
import io.reactivex.Completable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named

class AppUsageUseCase @Inject constructor(
        @param:Named("CLIENT_JSON") private val mtsApi: DeviceApi,
        private val preferences: Preferences,
        private val context: Context,
        private val appUsageDao: AppUsageDao) {

    @Inject
    lateinit var mKeyStore: KeyStor

    /**
     * Holds the list read by the most recent sendUsage so that clearUsages writes back that same
     * list. It stays empty until the map step runs.
     */
    private var usages: List<AppUsage> = emptyList()

    /**
     * Writes the body to AppUsage.json and AppUsage.csv before it is posted. The Completable
     * finishes when the report call does.
     */
    fun sendUsage(deviceId: Long, transformer: Transformer<List<AppUsage>>, carrier: String): Completable {
        return appUsageDao.getAppUsages()
                .compose(transformer)
                .map { usages ->
                    this.usages = usages
                    Logger.logDebug(AppUsageTag.TAG, usages.toString())
                    AppUsageReportBody(usages, carrier = carrier)
                }
                .flatMapCompletable {
                    Logger.logDebug("MCM",it.toString())
                    Logger.logDebug("MCM", "Report Body  "+ Gson().toJson(it).toString())
                    PackageUtils.saveReportText(Gson().toJson(it).toString(), "AppUsage.json", context)
                    PackageUtils.saveReportObject(it, "AppUsage.csv", context)
                    // Elapsed time is truncated to whole seconds, so 90500 ms logs as 90.
                    Logger.logDebug(AppUsageTag.TAG, "Total time to collect App Usage: ${TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - preferences.startAppUsageCollect))} Seconds")
                    // The headers are built on subscription here, so a null token surfaces as an
                    // error of the returned Completable.
                    mtsApi.reportAppUsage(deviceId, buildAuthHeaders(), it)
                }
    }
    /**
     * Upserts the list captured by the last sendUsage. If sendUsage has not emitted yet, that list
     * is empty.
     */
    fun clearUsages() {
        appUsageDao.upsert(usages)
    }

    private fun buildAuthHeaders(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            this["Authorization"] = "Bearer ${mKeyStore.getToken()!!}"
            this["Accept"] = "application/json"
        }
    }
}
