/*
 * Reads app usage records, either the ten most recent or a total count.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.AppUsage
import io.reactivex.Single

@Dao
abstract class AppUsageDao : BaseDao<AppUsage> {

    /**
     * The ten rows with the latest timeStart, newest first.
     */
    @Query("SELECT * FROM AppUsage ORDER BY timeStart DESC LIMIT 10")
    abstract fun getAppUsages(): Single<List<AppUsage>>

    @Query("SELECT COUNT(id) FROM appUsage")
    abstract fun countAppUsages(): Single<Int>
}
