/*
 * Turns app tray folders from the API into flat AppTrayItem rows, one per application, and reads
 * them back. Before any rows are built, isValidFolder rejects folders with a blank title or no
 * applications. It also records applications that lack a package or class in the shared
 * applications list. buildAppTrayItems then leaves those recorded applications out.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.api.ApplicationItem
import com.evdaro.w.installer.model.api.AppsTrayFolder
import com.evdaro.w.installer.model.db.AppTrayItem
import io.reactivex.Single

@Dao
abstract class AppTrayItemDao : BaseDao<AppTrayItem> {
    /**
     * Skip list filled by isValidFolder. Nothing in this class clears it, so applications rejected
     * in earlier calls are also left out of later builds.
     */
    var applications = mutableListOf<ApplicationItem>()

    fun buildAppTrayItems(item: List<AppsTrayFolder>) {
        val appTrayItems = mutableListOf<AppTrayItem>()
        // Each folder is validated before its applications are read, so the skip list is complete
        // for that folder when minus runs.
        item.forEach { folder ->
            if (isValidFolder(folder)) {
                // skipping applications that failed validation
                folder.application?.minus(applications)!!.forEach {
                    appTrayItems.add(
                            AppTrayItem(folder.title!!, folder.isAppsPreloadedFolder, it.applicationpackage!!, it.applicationclass!!)
                    )
                }
            }
        }

        // Everything is written in one insert that replaces rows with the same key. Rows from
        // folders missing in this call are not removed.
        updateAll(appTrayItems)

    }

    /**
     * A blank title returns false before any application is checked. Invalid applications do not
     * make the folder invalid; only an empty list does. Example: a folder with two applications,
     * one without a class, is valid and yields one AppTrayItem. A null application list throws at
     * the isEmpty check.
     */
    private fun isValidFolder(folder: AppsTrayFolder): Boolean {
        var isValid =false;

        if (folder.title.isNullOrBlank()) {
            Logger.logError(DatabaseLogTag.TAG, " Error in AppTray folder value $folder")
            return false
        }

        //checking each application if has error, add to applications to be skipped later.
        folder.application?.forEach { application ->
            if (application.applicationpackage.isNullOrBlank() || application.applicationclass.isNullOrBlank()) {
                Logger.logError(DatabaseLogTag.TAG, " Error in Application Package or Class Name in AppTray folder ${folder.title} value $folder")
                applications.add(application)
            }
        }
        // a folder without applications is not valid
        isValid = !folder.application!!.isEmpty()


        if (!isValid) {
            Logger.logError(DatabaseLogTag.TAG, " Error in AppTray folder value $folder")
        }
        return isValid
    }


    /**
     * SQLite LIKE ignores ASCII case, so any folder title containing "preloaded" in any case
     * matches.
     */
    @get:Query("SELECT * FROM appTrayItem WHERE folderTitle LIKE ('%preloaded%')")
    abstract val appTrayItems: Single<List<AppTrayItem>>

    @Query("SELECT packageName FROM appTrayItem")
    abstract fun getPackageNames(): List<String>

    @Query("DELETE FROM appTrayItem")
    abstract fun deleteAllAppTrayItems()

}
