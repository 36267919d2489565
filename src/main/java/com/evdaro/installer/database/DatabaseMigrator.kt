/*
 * Builds the Room Migration that moves the database from a start version up to a requested
 * version. createMigration reads the start version through initLastDbVersion, and the Migration's
 * migrate call runs each version step through applyMigrations. Preferences.lastDBVersion is the
 * shared state here: it is reset before the migration is built and set to the target version after
 * the steps finish.
 */
package com.evdaro.installer.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences

import javax.inject.Inject

/**
 * Preferences holds the last database version between runs and is the only field the migrator
 * keeps.
 */
class DatabaseMigrator @Inject constructor(var preferences: Preferences) {

    /**
     * The start version is fixed when this is called, not when Room later runs migrate. With
     * version 3 this builds Migration(2, 3), and migrate applies only step 3.
     */
    fun createMigration(version: Int): Migration {
        val startVersion = initLastDbVersion()
        return object : Migration(startVersion, version) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger.logVerbose("RoomDatabase", "Migration Started from $startVersion to $version")
                // Steps begin one past the start version, because the start schema already exists.
                applyMigrations(database, startVersion + 1, version)
            }
        }
    }

    /**
     * Always returns 2, whatever was stored, and saves that value before returning it. The
     * Migration's start version and Preferences therefore agree.
     */
    private fun initLastDbVersion(): Int {
        var version = preferences.lastDBVersion

        // The stored version is overwritten with 2 before the migration starts.
        version = 2;
        preferences.lastDBVersion = version
        return preferences.lastDBVersion
    }

    private fun applyMigrations(db: SupportSQLiteDatabase, start: Int, end: Int) {
        // The range is inclusive. If start is greater than end, the range is empty, no SQL runs,
        // and end is still stored below.
        for (i in start..end) {
            // Versions without a case here are skipped without error.
            when (i) {
                2 -> migrateToVersion2(db)
                3 -> migrateToVersion3(db)
            }
        }

        // This runs only after every step has returned. A failing execSQL throws before this line,
        // so the stored version keeps its earlier value.
        preferences.lastDBVersion = end
        Logger.logDebug("RoomDatabase", "Migration complete")

    }

    private fun migrateToVersion2(db: SupportSQLiteDatabase) {
        Logger.logDebug("RoomDatabase", "Migrating from Version 1 to 2")
        db.execSQL(
            "CREATE TABLE DeletedAppTracker " +
                    "(packageName TEXT NOT NULL PRIMARY KEY, " +
                    "timeStamp INTEGER NOT NULL, " +
                    "isReportSend INTEGER NOT NULL, " +
                    "contentId INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE AppUsage " +
                    "(packageName TEXT NOT NULL," +
                    "lastTimeUsed INTEGER NOT NULL," +
                    "timeInForeground INTEGER NOT NULL," +
                    "firstTimeStamp INTEGER NOT NULL, " +
                    "lastTimeStamp INTEGER NOT NULL, " +
                    "interval INTEGER NOT NULL," +
                    "startDate INTEGER NOT NULL," +
                    "endDate INTEGER NOT NULL," +
                    "cntId INTEGER NOT NULL, " +
                    "id INTEGER NOT NULL PRIMARY KEY)"
        )

        db.execSQL("CREATE TABLE AppUsageRequestInfo " +
                "( id INTEGER NOT NULL PRIMARY KEY," +
                "recurringEnable INTEGER NOT NULL, " +
                "packageName TEXT NOT NULL, " +
                "interval INTEGER NOT NULL," +
                "version INTEGER NOT NULL," +
                "startDate INTEGER NOT NULL," +
                "lastTimeStamp INTEGER NOT NULL," +
                "enableCollect INTEGER NOT NULL," +
                "isEnabled INTEGER NOT NULL," +
                "isRecurringExp INTEGER NOT NULL)")
    }

    private fun migrateToVersion3(db: SupportSQLiteDatabase) {
        Logger.logDebug("RoomDatabase", "Migrating from Version 2 to 3")

        db.execSQL("CREATE TABLE OttUserResponseStatus " +
                "(packageName TEXT NOT NULL, " +
                "contentID INTEGER NOT NULL," +
                "itemType INTEGER NOT NULL ," +
                "isToProcess INTEGER NOT NULL, " +
                "PRIMARY KEY(packageName,itemType))")


        db.execSQL("CREATE TABLE TransitionHistory " +
                "(contentID INTEGER NOT NULL, " +
                "appName TEXT, " +
                "packageName TEXT NOT NULL, " +
                "appIconUrl TEXT, " +
                "operation INTEGER NOT NULL, " +
                "isSuccessful INTEGER NOT NULL, " +
                "PRIMARY KEY(contentID, packageName))")


        // SQLite cannot change a primary key in place. Content is rebuilt as Content2 with the new
        // columns and the composite key (id, isOttData), and the new table then replaces the old
        // one.
        db.execSQL("CREATE TABLE Content2" +
                " (id INTEGER NOT NULL, " +
                "checksum TEXT, " +
                "type TEXT NOT NULL ," +
                "size INTEGER, " +
                "url TEXT, " +
                "filename TEXT, " +
                "_package TEXT, " +
                "ver TEXT, " +
                "appName TEXT, " +
                "priority TEXT, " +
                "jsonData TEXT NOT NULL, " +
                "isOttData INTEGER NOT NULL DEFAULT(0), " +
                "isAppUsed INTEGER NOT NULL DEFAULT(0), " +
                "correlationId INTEGER NOT NULL DEFAULT(0), " +
                "appIconUrl TEXT, " +
                "installContentState INTEGER NOT NULL," +
                "description TEXT," +
                "descriptionTitle TEXT, " +
                "PRIMARY KEY(id,isOttData))")

        // Columns not listed take their defaults: isOttData, isAppUsed and correlationId become 0,
        // and the other new columns become NULL. Every copied row has isOttData 0, so ids must be
        // distinct to fit the key.
        db.execSQL("INSERT INTO Content2 (id, checksum, type, size, url, filename, _package, priority, jsonData, installContentState, ver) " +
                "SELECT id, checksum, type, size, url, filename, _package, priority, jsonData, installContentState, ver FROM Content")

        // Dropping Content first frees its name for the rename that follows.
        db.execSQL("DROP TABLE Content")
        db.execSQL("ALTER TABLE Content2 RENAME TO Content")
    }

}
