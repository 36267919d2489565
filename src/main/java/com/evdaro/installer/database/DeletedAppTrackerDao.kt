/*
 * Tracks deleted apps, counting them and reading those not yet reported.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.DeletedAppTracker
import io.reactivex.Single

@Dao
abstract class DeletedAppTrackerDao : BaseDao<DeletedAppTracker> {

    /**
     * Counts all tracked deletions, reported or not.
     */
    @Query("SELECT COUNT(id) FROM DeletedAppTracker")
    abstract fun getDeletedAppCount(): Single<Int>

    /**
     * Newest ten deletions among the given packages that are not reported yet.
     */
    @Query("SELECT * FROM DeletedAppTracker WHERE isReportSend = 0 AND packageName in (:packageNames) ORDER BY timeStamp DESC LIMIT 10")
    abstract fun getDeletedApps(packageNames: List<String>): Single<List<DeletedAppTracker>>

    /**
     * Room makes this Single fail when no row matches.
     */
    @Query("SELECT * FROM DeletedAppTracker WHERE packageName = :packageName")
    abstract fun getDeletedApp(packageName: String): Single<DeletedAppTracker>

    /**
     * Gives a synchronous existence check. A value of 0 means the package was never tracked.
     */
    @Query("SELECT count(id) FROM DeletedAppTracker WHERE packageName = :packageName")
    abstract fun countDeletedApp(packageName: String): Int

}
