/*
 * Stores activation records and reads back the newest one. Saving stamps each record with the
 * current time, so that stamp decides which row the queries treat as newest.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.Activation
import io.reactivex.Single

@Dao
abstract class ActivationDao : BaseDao<Activation> {

    /**
     * A null list writes nothing. Otherwise every activation is stamped first, then all are
     * written in one insert that replaces rows with the same key.
     */
    fun saveActivations(activations: List<Activation>?) {
        activations?.let { actList ->
            actList.map { activation ->
                activation.timeStamp = System.currentTimeMillis()
            }
            updateAll(activations)
        }
    }

    /**
     * Yields at most one row, the newest by timeStamp, even though the type is a list.
     */
    @Query("SELECT * FROM activation ORDER BY timeStamp DESC LIMIT 1")
    abstract fun getActivations(): Single<List<Activation>>

    /**
     * Only rows strictly newer than the given time count. Again, at most one row comes back.
     */
    @Query("SELECT * FROM activation WHERE timeStamp > :timestamp ORDER BY timeStamp DESC LIMIT 1")
    abstract fun getActivationsSince(timestamp: Long) : List<Activation>

    fun deleteActivation(activation: Activation) = delete(activation)

    @Query("DELETE FROM activation")
    abstract fun deleteAllActivations()
}
