package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.TransitionHistory
import io.reactivex.Single

@Dao
abstract class TransitionHistoryDao : BaseDao<TransitionHistory> {

    /**
     * contentId is matched as a substring, so "12" also matches "112". The result is the number of
     * rows updated, 0 if none matched.
     */
    @Query("UPDATE transitionHistory SET successful = :successful WHERE timeStamp = :timestamp AND contentId LIKE '%'||:contentId||'%'")
    abstract fun recordTransition(successful: Boolean, timestamp: Long, contentId: String) : Int

    /**
     * Returns at most 48 rows.
     */
    @Query("SELECT * FROM transitionHistory LIMIT 48")
    abstract fun getTransitionHistory() : Single<List<TransitionHistory>>

}
