/*
 * Saves a folder's applications as rows tagged with the folder title, then reads them back as rows
 * or package names.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.w.installer.model.api.Application_
import com.evdaro.w.installer.model.api.Folder
import io.reactivex.Single

@Dao
abstract class FolderDao : BaseDao<Application_> {

    /**
     * Every application gets the folder's title before one insert that replaces rows with the same
     * key. A null application list throws at the write.
     */
    fun saveFolder(folders: Folder) {
        folders.application?.apply {
            map { application ->
                application.folderTitle = folders.title
            }
        }
        updateAll(folders.application!!)
    }

    @Query("SELECT * FROM application")
    abstract fun getApplications(): List<Application_>

    @Query("SELECT * FROM application WHERE folderTitle = :folderTitle")
    abstract fun getApplicationsByFolder(folderTitle: String): List<Application_>

    /**
     * The same query as observeApplicationPackages, returned synchronously.
     */
    @Query("SELECT applicationPackage FROM application")
    abstract fun getApplicationPackages(): List<String>

    @Query("SELECT applicationPackage FROM application")
    abstract fun observeApplicationPackages(): Single<List<String>>

    @Query("DELETE FROM application")
    abstract fun deleteAllApplications()

}
