/*
 * Reads stored reports and counts them.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.Report
import io.reactivex.Single

@Dao
abstract class ReportDao : BaseDao<Report> {

    /**
     * The ten newest reports by timeStamp.
     */
    @Query("SELECT * FROM report ORDER BY timeStamp DESC LIMIT 10")
    abstract fun getReports(): Single<List<Report>>

    /**
     * Counts reports with the status and a code of at least 202 by default. A non-zero result
     * means one exists.
     */
    @Query("SELECT COUNT(id) FROM report WHERE status = :status AND code >= :code")
    abstract fun isDeleteReportAvailableAlready(status: String, code: Int = 202): Single<Int>

    @Query("SELECT COUNT(id) FROM report")
    abstract fun countAllReports(): Single<Int>

}
