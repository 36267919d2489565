/*
 * Reads and writes install status rows, which the queries link to content through status.id =
 * content.contentId. Most lookups default to type CONTENT.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.model.db.getContentStatus
import io.reactivex.Single

@Dao
abstract class StatusDao : BaseDao<Status> {

    /**
     * Every content row is included. Columns from status are null where no status exists, and rows
     * whose status type is action are left out.
     */
    @Query("SELECT contentId, packageName, code, description, timeStamp FROM content LEFT JOIN status ON content.contentId = status.id WHERE (status.id IS NULL OR type <> 'action')")
    abstract fun getContentStatuses(): List<getContentStatus>

    /**
     * Null when no status of that type has the id.
     */
    @Query("SELECT * FROM status WHERE id = :id AND type = :type")
    abstract fun getStatus(id: Long?, type: String = "CONTENT"): Status?

    @Query("SELECT * FROM status WHERE type = :type")
    abstract fun getStatusList(type: String = "CONTENT"): List<Status>

    @Query("SELECT * FROM status WHERE code = :status AND type = :type LIMIT 1")
    abstract fun getContentInstallCheck(status : String, type: String = "CONTENT"): Boolean

    /**
     * SQLite returns 1 or 0, which Room maps to true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM status WHERE id =:id)")
    abstract fun hasStatus(id: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM status WHERE packageName = :packageName)")
    abstract fun hasStatus(packageName: String): Boolean

    /**
     * Both bounds are exclusive.
     */
    @Query("SELECT COUNT(id) FROM status WHERE type = 'CONTENT' AND timeStamp > :from AND timeStamp < :to")
    abstract fun countStatuses(from: Long, to: Long): Single<Int>

    @Query("SELECT COUNT(id) FROM status")
    abstract fun getStatusCount(): Int

    @Query("SELECT * FROM status WHERE id = :id")
    abstract fun getStatusById(id: Long): Status?

    @Query("DELETE FROM status WHERE id = :id")
    abstract fun deleteStatus(id: Long)

    /**
     * Insert with replace, so saving an existing id overwrites that status.
     */
    fun saveStatus(status: Status) = insert(status)

    @Query("DELETE FROM status")
    abstract fun deleteAll()

}
