/*
 * Reconciles app usage request infos from an API list with the pending infos read through the DAO.
 * syncAppUsage merges each incoming info with a pending one of the same id, or enables it fully if
 * none exists, then clears the stored infos and writes the result. updateExistingRequests writes
 * back only incoming infos whose id is already pending. mergeRequestInfo keeps the stored
 * lastTimeStamp and uses hasStartDateChanged to decide whether collection is switched on.
 */
package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.api.AppUsageRequestInfo
import com.evdaro.installer.database.AppUsageRequestInfoDao

import javax.inject.Inject

class AppUsageRequestSync @Inject constructor(private val appUsageReqDao: AppUsageRequestInfoDao) {

    fun syncAppUsage(list: List<AppUsageRequestInfo>?) {
        val toUpdateQueries = mutableListOf<AppUsageRequestInfo>()
        // Pending infos are keyed by id; if two share an id, associateBy keeps the last one.
        val pendingMap = appUsageReqDao.getPendingRequestInfos().associateBy { it.id }
        list?.forEach { apiInfo ->
            val dbInfo = pendingMap[apiInfo.id]
            val existingInfo = pendingMap[apiInfo.id]
            if (existingInfo != null) toUpdateQueries.add(mergeRequestInfo(apiInfo, existingInfo))
            else { apiInfo.isEnabled = true; apiInfo.enableCollect = true; toUpdateQueries.add(apiInfo) }

        }
        // The pending map was built before this clear, so merged values still come from the old
        // rows.
        appUsageReqDao.clearRequestInfos()
        if (toUpdateQueries.isNotEmpty()) appUsageReqDao.updateAll(toUpdateQueries)

    }

    private fun mergeRequestInfo(apiInfo: AppUsageRequestInfo, oldInfo: AppUsageRequestInfo): AppUsageRequestInfo {
        return apiInfo.apply {
            lastTimeStamp = oldInfo.lastTimeStamp
            isEnabled = recurringEnable
            // For example, a pending info with lastTimeStamp 0 gets enableCollect true even when
            // its start date is unchanged; otherwise enableCollect keeps the value sent by the
            // API.
            if(hasStartDateChanged(this , oldInfo) || oldInfo.lastTimeStamp == 0L) {
                enableCollect = true
            }
        }
    }


    fun updateExistingRequests(list: List<AppUsageRequestInfo>?) {
        val toUpdateQueries = mutableListOf<AppUsageRequestInfo>()
        val pendingMap = appUsageReqDao.getPendingRequestInfos().associateBy { it.id }
        list?.forEach { info->
            if(pendingMap.containsKey(info.id)) {
                toUpdateQueries.add(info)
            }
        }
        if(toUpdateQueries.isNotEmpty()) {
            appUsageReqDao.updateAll(toUpdateQueries)
        }
    }

    private fun hasStartDateChanged(apiInfo: AppUsageRequestInfo, oldInfo:AppUsageRequestInfo): Boolean {
        return apiInfo.startDate != oldInfo.startDate
    }

}
