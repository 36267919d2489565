/*
 * Shared write operations that Room generates for each DAO that extends this interface with its
 * entity type.
 */
package com.evdaro.installer.database

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<in T> {

    /**
     * If a row with the same key already exists, it is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg entities: T)

    /**
     * Conflicts during the update are ignored, leaving the stored row unchanged.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(entity: T)

    /**
     * Despite the name, this is an insert. New rows are added and rows with the same key are
     * replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateAll(entities: List<T>)

    @Delete
    fun upsert(entities: List<T>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAndGetRowId(entity: T): Long

    @Delete
    fun delete(entity: T)

}
