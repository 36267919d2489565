/*
 * Reads app parameters, either all of them as a stream or one by name.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.db.Parameter
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
abstract class ParameterDao : BaseDao<Parameter> {

    /**
     * Room emits again each time the parameter table changes.
     */
    @Query("SELECT * FROM parameter")
    abstract fun getParameters(): Flowable<List<Parameter>>

    /**
     * Fails rather than emitting null when no parameter has the name.
     */
    @Query("SELECT * FROM parameter WHERE name = :name")
    abstract fun getParameter(name: String): Single<Parameter>

}
