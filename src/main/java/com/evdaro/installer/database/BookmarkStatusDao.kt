/*
 * Writes bookmark status rows and looks them up by statusId.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.BookmarkStatus
import io.reactivex.Single

@Dao
abstract class BookmarkStatusDao : BaseDao<BookmarkStatus> {

    fun saveBookmarkStatus(status: BookmarkStatus) {
        // The returned row id is discarded. A row with the same key is replaced.
        insertAndGetRowId(status)
    }

    fun saveBookmarkStatuses(status: List<BookmarkStatus>) {
        updateAll(status)
    }

    /**
     * Room makes this Single fail when no row matches, rather than emitting null.
     */
    @Query("SELECT * FROM bookmarkStatus WHERE bookmarkStatus.statusId = :id")
    abstract fun getBookmarkStatus(id: Int): Single<BookmarkStatus>

    @Query("SELECT * FROM bookmarkStatus")
    abstract fun getBookmarkStatuses(): List<BookmarkStatus>

    /**
     * Lets callers test whether a status exists without the failing Single above.
     */
    @Query("SELECT COUNT(statusId) FROM bookmarkStatus WHERE bookmarkStatus.statusId = :id")
    abstract fun getBookmarkStatusCount(id: Int): Int

}
