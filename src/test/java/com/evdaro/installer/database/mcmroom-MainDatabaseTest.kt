package com.evdaro.installer.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.evdaro.installer.module.MainDatabaseFactory2
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.api.Pack
import com.evdaro.w.installer.model.db.AppUsage
import com.evdaro.w.installer.model.db.DeletedAppTracker
import com.evdaro.w.installer.model.db.OttUserResponseStatus
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.model.db.TransitionHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MainDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(context.getSharedPreferences("shared", Context.MODE_PRIVATE))

    // Room refuses queries on the main thread, which is the test's thread under Robolectric.
    private fun <T> onDatabase(block: (MainDatabase) -> T): T {
        val database = MainDatabaseFactory2.provideDatabase(context, DatabaseMigrator(preferences))
        try {
            return Executors.newSingleThreadExecutor().submit(Callable { block(database) }).get()
        } finally {
            database.close()
        }
    }

    private fun content(id: Long, packageName: String) =
        Content(id = id, type = Content.ContentType.APPLICATION, _package = packageName, ver = "3", jsonData = "{}")

    @Test
    fun contentsAndStatusesGoInAndComeBack() = onDatabase { db ->
        db.contentDao().savePackContents(listOf(Pack(listOf(content(7, "com.a"), content(8, "com.b")))), false)
        val stored = db.contentDao().findContentByPackage("com.b").blockingGet()
        assertEquals(8L, stored.id)
        assertEquals("2", stored.priority)

        db.statusDao().saveStatus(Status(7, "a.apk", 3, isCompleted = true))
        assertEquals(3L, db.statusDao().getStatusById(7)!!.version)
        assertEquals(1, db.statusDao().countStatuses(7, 3).blockingGet())
        assertEquals(listOf(true, false), db.statusDao().getContentStatuses().map { it.isCompleted })
        db.statusDao().deleteAll()
        assertFalse(db.statusDao().hasStatus(7L))
    }

    @Test
    fun reportsAppUsageOttResponsesAndHistoryGoInAndComeBack() = onDatabase { db ->
        val report = Report(Report.ReportType.CONTENT, 200, 5, 7, "com.a", 3, "installed")
        db.reportDao().insert(report, report.copy(statusCode = 500))
        val reports = db.reportDao().getReports().blockingGet()
        assertEquals(setOf(200L, 500L), reports.map { it.statusCode }.toSet())
        db.reportDao().upsert(reports) // the reporting job's "clear"
        assertEquals(0, db.reportDao().countAllReports().blockingGet())

        db.appUsageDao().insert(AppUsage("com.a", 1, 2, 3, 4, 1, 5, 6, 7))
        assertEquals("com.a", db.appUsageDao().getAppUsages().blockingGet().single().packageName)

        db.auxiliaryDao().saveStatuses(listOf(OttUserResponseStatus(7, true, "com.a", 0)))
        // counting the responses keeps them
        assertEquals(1, db.auxiliaryDao().getCount())
        assertEquals(7L, db.auxiliaryDao().getAllStatuses().single().contentID)

        db.transitionHistoryDao().updateAll(listOf(TransitionHistory(7, packageName = "com.a", isSuccessful = false)))
        assertEquals(1, db.transitionHistoryDao().recordTransition(true, 7, "com.a"))
        assertTrue(db.transitionHistoryDao().getTransitionHistory().blockingGet().single().isSuccessful)
        db.transitionHistoryDao().updateAll((8L..57L).map { TransitionHistory(it, packageName = "com.a$it", isSuccessful = false) })
        assertEquals(48, db.transitionHistoryDao().getTransitionHistory().blockingGet().size)
    }

    @Test
    fun pendingDeleteReportsAreTheNewestTenNotYetSent() = onDatabase { db ->
        val deletions = (1L..12L).map { DeletedAppTracker(it, "com.a$it", timeStamp = it) }
        db.deletedAppTrackerDao().updateAll(deletions + DeletedAppTracker(13, "com.sent", 13, isReportSend = true))
        val pending = db.deletedAppTrackerDao().getDeletedApps(deletions.map { it.packageName } + "com.sent").blockingGet()
        assertEquals((3L..12L).toSet(), pending.map { it.contentId }.toSet())
    }

    @Test
    fun version2DatabaseMigratesToVersion3() {
        val file = context.getDatabasePath(MainDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE Content (id INTEGER NOT NULL PRIMARY KEY, checksum TEXT, type TEXT NOT NULL, size INTEGER, url TEXT, filename TEXT, _package TEXT, ver TEXT, priority TEXT, jsonData TEXT NOT NULL, installContentState INTEGER NOT NULL)")
            execSQL("INSERT INTO Content (id, type, _package, ver, priority, jsonData, installContentState) VALUES (7, 'APPLICATION', 'com.a', '3', '1', '{}', 0)")
            for (table in listOf("Activation", "Bookmark", "BookmarkStatus", "AppTrayItem", "Application", "Parameter",
                    "Report", "Status", "DeletedAppTracker", "AppUsage", "AppUsageRequestInfo", "Layout")) {
                execSQL("CREATE TABLE $table (id INTEGER)")
            }
            version = 2
            close()
        }

        onDatabase { db ->
            val migrated = db.contentDao().findContentByPackage("com.a").blockingGet()
            assertEquals(7L, migrated.id)
            assertFalse(migrated.isOttData)
            db.auxiliaryDao().saveStatuses(listOf(OttUserResponseStatus(7, true, "com.a", 0)))
            assertEquals(1, db.auxiliaryDao().getCount())
        }
        assertEquals(3, preferences.lastDBVersion)
    }
}
