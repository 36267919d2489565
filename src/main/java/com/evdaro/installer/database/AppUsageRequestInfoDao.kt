/*
 * Reads and clears stored app usage request records. Both reads return at most ten rows, newest
 * first by timeStart.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.api.AppUsageRequestInfo

@Dao
abstract class AppUsageRequestInfoDao : BaseDao<AppUsageRequestInfo> {

    @Query("SELECT * FROM AppUsageRequestInfo ORDER BY timeStart DESC LIMIT 10")
    abstract fun getRequestInfos(): List<AppUsageRequestInfo>

    /**
     * Only rows with successful = 0, which are still pending.
     */
    @Query("SELECT * FROM AppUsageRequestInfo WHERE successful = 0 ORDER BY timeStart DESC LIMIT 10")
    abstract fun getPendingRequestInfos(): List<AppUsageRequestInfo>

    @Query("DELETE FROM AppUsageRequestInfo")
    abstract fun clearRequestInfos()
}
