package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.TransitionHistory
import io.reactivex.Single

@Dao
abstract class TransitionHistoryDao : BaseDao<TransitionHistory> {

    /**
     * Rows of this contentID or of this package. The result is the number of rows updated, 0 if
     * none matched.
     */
    @Query("UPDATE TransitionHistory SET isSuccessful = :successful where contentID = :contentId OR packageName like :packageName")
    abstract fun recordTransition(successful: Boolean, contentId: Long, packageName: String?) : Int

    /**
     * Returns at most 48 rows.
     */
    @Query("SELECT * FROM transitionHistory LIMIT 48")
    abstract fun getTransitionHistory() : Single<List<TransitionHistory>>

}
