/*
 * Stores and queries OttUserResponseStatus rows through BaseDao, and adds save helpers for a
 * single row and for a list.
 */
package com.evdaro.installer.database

import com.evdaro.w.installer.model.db.OttUserResponseStatus

import io.reactivex.Single

abstract class OttUserResponseStatusDao : BaseDao<OttUserResponseStatus> {

    /**
     * The row id from insertAndGetRowId is discarded.
     */
    fun saveStatus(status: OttUserResponseStatus) {
        insertAndGetRowId(status)
    }
    fun saveStatuses(status: List<OttUserResponseStatus>) {
        updateAll(status)
    }

    abstract fun getStatusById(id: Int): Single<OttUserResponseStatus>

    abstract fun deleteById(id: Int): Int

    abstract fun getAllStatuses(): List<OttUserResponseStatus>

    abstract fun getCount(): Int
}
