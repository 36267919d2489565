/*
 * Stores bookmarks with a save time and reads them by status or by parent.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.Bookmark
import io.reactivex.Single

@Dao
abstract class BookmarkDao : BaseDao<Bookmark> {

    /**
     * Every bookmark gets the current time before the write.
     */
    fun saveBookmarks(bookmarks: List<Bookmark>) {
        // Mutates the bookmark in place. The caller's list objects carry the new timeStamp.
        fun saveBookmark(bookmark: Bookmark) {
            bookmark.apply {
                timeStamp = System.currentTimeMillis()
            }
        }
        // Each bookmark reads the clock separately, so stamps in one batch can differ by a few
        // milliseconds.
        bookmarks.map { bookmark -> saveBookmark(bookmark) }
        // Rows with the same key are replaced.
        updateAll(bookmarks)
    }

    @Query("SELECT COUNT(id) FROM bookmark WHERE status = :status")
    abstract fun countBookmarks(status: Int): Int

    @Query("SELECT * FROM bookmark")
    abstract fun getBookmarks(): Single<List<Bookmark>>

    /**
     * Only children whose status is exactly 201 are returned.
     */
    @Query("SELECT * FROM bookmark WHERE parentId = :parentId AND status = 201")
    abstract fun getBookmarksByParent(parentId: Long): List<Bookmark>

    @Query("DELETE FROM bookmark")
    abstract fun deleteAllBookmarks()

}
