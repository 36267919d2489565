/*
 * Declares the Room database: fifteen entity tables and one accessor per DAO. Room generates the
 * implementation and returns DAO instances from these methods. Changing any listed entity alters
 * the schema, and that goes with a new VERSION.
 */
package com.evdaro.installer.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.evdaro.w.installer.model.api.AppUsageRequestInfo
import com.evdaro.w.installer.model.api.Application_
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.api.Folder
import com.evdaro.w.installer.model.db.Activation
import com.evdaro.w.installer.model.db.AppTrayItem
import com.evdaro.w.installer.model.db.AppUsage
import com.evdaro.w.installer.model.db.Bookmark
import com.evdaro.w.installer.model.db.BookmarkStatus
import com.evdaro.w.installer.model.db.DeletedAppTracker
import com.evdaro.w.installer.model.db.OttUserResponseStatus
import com.evdaro.w.installer.model.db.Parameter
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.model.db.TransitionHistory

/**
 * Folder is a table here, but FolderDao writes Application_ rows, not Folder. exportSchema = false
 * means no schema file is written.
 */
@Database(
    entities = [Activation::class, Bookmark::class, BookmarkStatus::class, AppTrayItem::class, Content::class,
        Folder::class, Application_::class, Parameter::class, Report::class, Status::class,
        DeletedAppTracker::class, AppUsage::class, AppUsageRequestInfo::class, OttUserResponseStatus::class,
        TransitionHistory::class],
    version = MainDatabase.VERSION, exportSchema = false)
abstract class MainDatabase : RoomDatabase() {

    /**
     * Room generates each accessor, which returns the DAO bound to this database.
     */
    abstract fun activationDao(): ActivationDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun bookmarkStatusDao(): BookmarkStatusDao
    abstract fun appTrayItemDao(): AppTrayItemDao
    abstract fun contentDao(): ContentDao
    abstract fun folderDao(): FolderDao
    abstract fun dataDao(): LayoutImporter
    abstract fun parameterDao(): ParameterDao
    abstract fun reportDao(): ReportDao
    abstract fun statusDao(): StatusDao
    abstract fun deletedAppTrackerDao(): DeletedAppTrackerDao
    abstract fun appUsageDao(): AppUsageDao
    abstract fun appUsageRequestInfoDao(): AppUsageRequestInfoDao
    /**
     * The name differs from its type: this returns the OttUserResponseStatus DAO.
     */
    abstract fun auxiliaryDao(): OttUserResponseStatusDao
    abstract fun transitionHistoryDao(): TransitionHistoryDao

    companion object {
        const val DATABASE_NAME = "main-database"
        /**
         * Schema version Room compares with the stored database on open.
         */
        const val VERSION = 3
    }
}
