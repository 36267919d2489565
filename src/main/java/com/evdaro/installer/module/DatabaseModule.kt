/*
 * Builds the app's one Room database and hands each of its DAOs to Dagger. provideMainDatabase
 * opens the file named by DATABASE_NAME once per application-scoped component and registers a
 * single migration obtained from DatabaseMigrator. Every DAO provider takes that shared
 * MainDatabase and returns one of its accessors, so all DAOs read and write the same database. The
 * DAO providers are unscoped, so the accessor is called again on every injection.
 */
package com.evdaro.installer.module

import android.content.Context
import androidx.room.Room
import com.evdaro.installer.database.ActivationDao
import com.evdaro.installer.database.AppTrayItemDao
import com.evdaro.installer.database.AppUsageDao
import com.evdaro.installer.database.AppUsageRequestInfoDao
import com.evdaro.installer.database.BookmarkDao
import com.evdaro.installer.database.BookmarkStatusDao
import com.evdaro.installer.database.ContentDao
import com.evdaro.installer.database.DatabaseMigrator
import com.evdaro.installer.database.DeletedAppTrackerDao
import com.evdaro.installer.database.FolderDao
import com.evdaro.installer.database.LayoutImporter
import com.evdaro.installer.database.MainDatabase
import com.evdaro.installer.database.OttUserResponseStatusDao
import com.evdaro.installer.database.ParameterDao
import com.evdaro.installer.database.ReportDao
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.database.TransitionHistoryDao
import com.evdaro.installer.di.ApplicationScope
import dagger.Module
import dagger.Provides

@Module
class DatabaseModule {
    @Module
    companion object DatabaseModuleHelper {
        /**
         * Room uses this file name for the database, so changing it opens a new, empty database
         * instead of the existing one.
         */
        const val DATABASE_NAME = "main-database"

        /**
         * Application scope keeps a single MainDatabase, which every DAO provider below receives.
         */
        @ApplicationScope
        @JvmStatic
        @Provides
        fun provideMainDatabase(context: Context, migrationRoomDatabase: DatabaseMigrator): MainDatabase =
                Room.databaseBuilder(context, MainDatabase::class.java, DATABASE_NAME)
                        .addMigrations(migrationRoomDatabase.createMigration(3)).build()

        @JvmStatic
        @Provides
        fun provideActivationDao(database: MainDatabase): ActivationDao = database.activationDao()

        @JvmStatic
        @Provides
        fun provideBookmarkDao(database: MainDatabase): BookmarkDao = database.bookmarkDao()

        @JvmStatic
        @Provides
        fun provideBookmarkStatusDao(database: MainDatabase): com.evdaro.installer.database.BookmarkStatusDao =
            database.bookmarkStatusDao()

        @JvmStatic
        @Provides
        fun provideAppTrayItemDao(database: MainDatabase): AppTrayItemDao = database.appTrayItemDao()

        @JvmStatic
        @Provides
        fun provideContentDao(database: MainDatabase): ContentDao = database.contentDao()

        /**
         * LayoutImporter is supplied by the dataDao() accessor.
         */
        @JvmStatic
        @Provides
        fun provideLayoutImporter(database: MainDatabase): LayoutImporter = database.dataDao()

        @JvmStatic
        @Provides
        fun provideFolderDao(database: MainDatabase): FolderDao = database.folderDao()

        @JvmStatic
        @Provides
        fun provideParameterDao(database: MainDatabase): ParameterDao = database.parameterDao()

        @JvmStatic
        @Provides
        fun provideReportDao(database: MainDatabase): com.evdaro.installer.database.ReportDao = database.reportDao()

        @JvmStatic
        @Provides
        fun provideStatusDao(database: MainDatabase): StatusDao = database.statusDao()

        @JvmStatic
        @Provides
        fun provideDeletedAppTrackerDao(database: MainDatabase): DeletedAppTrackerDao = database.deletedAppTrackerDao()

        @JvmStatic
        @Provides
        fun provideAppUsageDao(database: MainDatabase): AppUsageDao = database.appUsageDao()

        @JvmStatic
        @Provides
        fun provideAppUsageRequestInfoDao(database: MainDatabase): AppUsageRequestInfoDao = database.appUsageRequestInfoDao()

        /**
         * OttUserResponseStatusDao is supplied by auxiliaryDao().
         */
        @JvmStatic
        @Provides
        fun provideOttUserResponseStatusDao(database: MainDatabase): OttUserResponseStatusDao = database.auxiliaryDao()

        @JvmStatic
        @Provides
        fun provideTransitionHistoryDao(database: MainDatabase): TransitionHistoryDao = database.transitionHistoryDao()
    }
}
