package com.evdaro.installer

import android.app.WallpaperManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.installer.receiver.AppListener
import com.evdaro.installer.service.BaseService
import com.evdaro.installer.service.DownloadService
import com.evdaro.installer.stub.DeviceApiStubServer
import com.evdaro.installer.stub.RowsProvider
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider
import com.evdaro.w.installer.McmApplication
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.scheduling.ReportEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest
import org.robolectric.shadows.ShadowContentResolver
import java.nio.file.Files
import java.security.Security
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

/**
 * The current version's branding jobs against the stand-in device API server: each scheduled job
 * is run as JobScheduler would run it.
 */
// a committed PackageInstaller session installs its APK, as the device's package manager does
@Config(shadows = [PackInstallJobTest.Sessions::class])
@RunWith(RobolectricTestRunner::class)
class BrandingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as McmApplication
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)
    private val keys = mapOf(0 to SoftwareKeyStoreProvider.NAME, 9 to "mcm-token", 7 to "client-ort",
        2 to "secret-ort", 5 to "Y29udGVudDpwYXNz")
    private lateinit var server: DeviceApiStubServer
    private lateinit var appTray: RowsProvider
    private lateinit var bookmarks: RowsProvider
    private lateinit var desktop: RowsProvider

    @Before
    fun setUp() {
        // the SMF library's receivers of the same broadcasts queue work
        val inline = Executor { it.run() }
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build(),
            WorkManagerTaskExecutor(inline), true))
        if (Security.getProvider(SoftwareKeyStoreProvider.NAME) == null) Security.addProvider(SoftwareKeyStoreProvider())
        keys.forEach { (n, value) -> System.setProperty("mcm.keys.$n", value) }
        // the ORT environment, as the secret-code environment picker stores it
        app.getSharedPreferences("shared", 0).edit().putInt("serverEnvironment", 1).commit()
        server = DeviceApiStubServer(MobileIdUrls.getHost(1), "client-ort", "secret-ort", "Y29udGVudDpwYXNz")
        server.route()
        // a provisioned Sprint device (GID1 000001) with an MDN, a MEID and the updater installed
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        // the SMF library's SIM reader outlives the test that made it, and its settings' weak context with it: a new one
        SimIdentity::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        listOf(app, CarrierServiceClient.getInstance(app).context).forEach {
            com.evdaro.ms.smf.Preferences.get(it).writeString("sim", "gid1", "000001")
            shadowOf(it.getSystemService(TelephonyManager::class.java)).apply { setLine1Number("2125550100"); setMeid("A1000012345678") }
        }
        // the launcher's app-tray position provider, the media store and Chrome's bookmarks (one provider, two names)
        appTray = Robolectric.setupContentProvider(RowsProvider::class.java, "com.sec.android.launcher.provider.PostPosition")
        Robolectric.setupContentProvider(RowsProvider::class.java, MediaStore.AUTHORITY)
        bookmarks = Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.chrome.ChromeBrowserProvider")
        ShadowContentResolver.registerProviderInternal("com.android.chrome.browser", bookmarks)
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.partnerbookmarks")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome"; applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome" } })
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.evdaro.ce.updater"; applicationInfo = ApplicationInfo().apply { packageName = "com.evdaro.ce.updater" } })
        // the default launcher's favorites, its default workspace holding Chrome
        desktop = Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.launcher2.settings")
        desktop.insert(Uri.EMPTY, ContentValues().apply { put("_id", 1); put("container", -100); put("screen", 0); put("cellX", 0); put("cellY", 0)
            put("spanX", 1); put("spanY", 1); put("itemType", 0); put("intent", "#Intent;component=com.android.chrome/.Main;end") })
    }

    @After
    fun tearDown() {
        server.stop()
        keys.keys.forEach { System.clearProperty("mcm.keys.$it") }
    }

    /** Runs the pending job [id] as the scheduler does; waits until [next] is pending, or else until it finished. */
    private fun runJob(id: Int, next: Int? = null): JobService {
        val job = scheduler.getPendingJob(id) ?: error("job $id not pending: ${scheduler.allPendingJobs.map { it.id }}")
        scheduler.cancel(id)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        service.onStartJob(null)
        await { if (next != null) scheduler.getPendingJob(next) != null else shadowOf(service).isJobFinished }
        if (next == null && shadowOf(service).isRescheduleNeeded) scheduler.schedule(job)
        return service
    }

    /** Runs the install job after [download] and waits for its installers' reports, which the report job started then sends. */
    private fun installAfter(download: JobService) {
        val types = CopyOnWriteArraySet<Report.ReportType>()
        val seen = (download as BaseService).eventBus.observeEvents(ReportEvent::class.java).subscribe { types.add(it.type) }
        runJob(199503, next = 199504)
        await { types.containsAll(listOf(Report.ReportType.BOOKMARK, Report.ReportType.LAYOUT, Report.ReportType.KICK)) }
        seen.dispose()
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun hook(action: String, extras: Intent.() -> Unit = {}) = send(action) { putExtra("secretKey", "<TEST_RECEIVER_SECRET>"); extras() }

    /** The server's status reports as "type code id" entries. */
    private fun reported() = server.reports.flatMap { Regex("\\{\"type\":\"(\\w+)\",\"statusCode\":(\\d+),\"timestamp\":\\d+,\"cntId\":(\\d+)")
        .findAll(it).map { m -> m.groupValues.drop(1).joinToString(" ") }.toList() }

    private fun registerAfterSwStart() {
        send("com.evdaro.intent.action.SW_START")
        runJob(199500, next = 199501)
        runJob(199501, next = 199502)
    }

    @Test
    fun firstBrandingRunsFromSwStartToTheReport() {
        registerAfterSwStart()
        assertEquals(DeviceApiStubServer.CONTEXT_ID, app.preferences.contextId)
        installAfter(runJob(199502, next = 199503))
        assertEquals(listOf("101 ", "102 ", "103 "), server.downloads.sorted())
        runJob(199504)

        // the app, ringtone, wallpaper and bookmark are installed, the app in the tray's carrier folder
        assertEquals(listOf("BMK 100 301", "CNT 100 101", "CNT 100 102", "CNT 100 103"),
            reported().filter { it.startsWith("CNT") || it.startsWith("BMK") }.sorted())
        assertEquals(listOf("Carrier home"), bookmarks.rows.map { it.getAsString("title") })
        assertEquals("Carrier", appTray.rows.single { it.getAsString("component") == "com.example.stubapp/.MainActivity" }.getAsString("maxLabel1"))
        assertTrue(app.preferences.isOobiFlowExecuted)
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null)
        // the app is installed, placed on the home screen and in the Carrier folder there, and its activity kicked
        assertEquals(3L, app.packageManager.getPackageInfo(DeviceApiStubServer.APP_PACKAGE, 0).longVersionCode)
        assertEquals(listOf("KCK 100 201", "LAY 100 1002"), reported().filter { it.startsWith("KCK") || it.startsWith("LAY") }.sorted())
        assertEquals(listOf("Carrier"), desktop.rows.filter { it.getAsInteger("itemType") == 2 }.map { it.getAsString("title") })
        assertEquals(2, desktop.rows.count { it.getAsString("intent").orEmpty().contains("com.example.stubapp/.MainActivity") })
        assertEquals("com.example.stubapp/.MainActivity", shadowOf(app).nextStartedActivity.component!!.flattenToShortString())
        // the periodic re-sync and the app-usage job are due
        assertEquals(604800000L, scheduler.getPendingJob(199501)!!.minLatencyMillis)
        assertTrue(scheduler.getPendingJob(199505) != null)
        assertEquals(null, scheduler.getPendingJob(199506))
    }

    @Test
    fun theUsersAppWhosePackageBeginsWithTheBrandedAppsStaysOnTheHomeScreen() {
        // the user's own app on the home screen, whose package name begins with the branded app's
        val lite = "#Intent;component=${DeviceApiStubServer.APP_PACKAGE}.lite/.Main;end"
        desktop.insert(Uri.EMPTY, ContentValues().apply { put("_id", 2); put("container", -100); put("screen", 0); put("cellX", 1); put("cellY", 0)
            put("spanX", 1); put("spanY", 1); put("itemType", 0); put("intent", lite) })
        registerAfterSwStart()
        installAfter(runJob(199502, next = 199503))
        runJob(199504)

        assertEquals(2, desktop.rows.count { it.getAsString("intent").orEmpty().contains("com.example.stubapp/.MainActivity") })
        assertEquals(1, desktop.rows.count { it.getAsString("intent") == lite })
    }

    @Test
    fun theWeeklyResyncRegistersAgainAndDownloadsNothingInstalled() {
        registerAfterSwStart()
        runJob(199502, next = 199503)
        runJob(199503, next = 199504)
        runJob(199504)
        // a week later the registration job runs again: the server's content is installed already
        runJob(199501, next = 199502)
        runJob(199502, next = 199503)
        runJob(199503, next = 199504)
        runJob(199504)

        assertEquals(2, server.registrations.size)
        assertEquals(3, server.downloads.size)
        assertEquals(604800000L, scheduler.getPendingJob(199501)!!.minLatencyMillis)
    }

    @Test
    fun testHooksRunTheirJobs() {
        // a second app (the two install at once) and a home layout of the app at (0,0) and a folder of both at (2,1)
        val other = "com.example.other"
        server.items.add(DeviceApiStubServer.Item(104, "APPLICATION", "other.apk", other,
            DeviceApiStubServer.buildApk(Files.createTempDirectory("apk").toFile(), other)))
        fun entry(pkg: String, x: Int) = mapOf("screenpriority" to "1", "x" to "$x", "y" to "0", "applicationpackage" to pkg, "applicationclass" to "$pkg.MainActivity")
        server.parts["Layout"] = mapOf("application" to listOf(entry(DeviceApiStubServer.APP_PACKAGE, 0)), "folder" to listOf(mapOf("screenpriority" to "1",
            "x" to "2", "y" to "1", "title" to "Carrier", "application" to listOf(entry(DeviceApiStubServer.APP_PACKAGE, 0), entry(other, 1)))))
        // Trigger_MCM starts the branding as SW_START does
        hook("Trigger_MCM")
        runJob(199500, next = 199501)
        runJob(199501, next = 199502)
        installAfter(runJob(199502, next = 199503))
        runJob(199504)
        assertTrue(reported().containsAll(listOf("CNT 100 101", "CNT 100 104")))
        // the weekly re-sync imports the layout again; RESET_LAYOUT places it again, once, after the user removed it
        runJob(199501, next = 199502)
        desktop.delete(Uri.EMPTY, "screen=?", arrayOf("1"))
        val notified = shadowOf(app.contentResolver).notifiedUris
        val told = notified.size
        hook("RESET_TOKEN") { putExtra("layout", "RESET_LAYOUT") }
        // the launcher is told of its favorites before and after the layout is placed
        await { notified.size == told + 2 }
        assertEquals(listOf("0 0 0 -100", "1 0 0 -100", "1 2 1 -100", "1 0 0 3", "1 1 0 3"),
            desktop.rows.map { r -> listOf("screen", "cellX", "cellY", "container").joinToString(" ") { r.getAsString(it) } })
        // Reporting runs the report job
        hook("Reporting")
        runJob(199504)
        // the remote config's retry values go to the settings
        System.setProperty("firebase.remoteconfig.defaultErrorRetryLimit", "4")
        hook("ACTION_TEST_REMOTE_CONFIG")
        System.clearProperty("firebase.remoteconfig.defaultErrorRetryLimit")
        assertEquals(4, app.preferences.error_Retry_Count_Limit)
        // APP_USAGE collects the app's usage through the SMF library, which answers none without the
        // carrier services app signed with the carrier's certificate: the job ends with nothing to send
        hook("APP_USAGE") { putExtra("package", DeviceApiStubServer.APP_PACKAGE) }
        assertTrue(!shadowOf(runJob(199505)).isRescheduleNeeded)
        assertEquals(0, server.appUsage.size)
    }

    @Test
    fun registrationRefusalsReauthenticateOrEndTheRetries() {
        send("com.evdaro.intent.action.SW_START")
        runJob(199500, next = 199501)
        // the test hook stores a token the server never issued: 401, then authentication again
        hook("RESET_TOKEN")
        runJob(199501, next = 199500)
        runJob(199500, next = 199501)
        runJob(199501, next = 199502)

        // a server error is retried by the scheduler; error code 4002 ends the retries (limit 3 from the device config)
        server.failRegister(500, 5000)
        hook("REREGISTER") { putExtra("data", 1) }
        assertTrue(shadowOf(runJob(199501)).isRescheduleNeeded)
        assertEquals(1, app.preferences.RETRY_COUNT)
        server.failRegister(400, 4002)
        assertTrue(!shadowOf(runJob(199501)).isRescheduleNeeded)
        assertEquals(0, app.preferences.RETRY_COUNT)
        // the re-registration waits for the interval the hook set
        await { scheduler.getPendingJob(199501) != null }
        assertEquals(60000L, scheduler.getPendingJob(199501)!!.minLatencyMillis)
    }

    @Test
    fun aChecksumMismatchIsReportedAndRetried() {
        server.corrupt.add(103)
        registerAfterSwStart()
        runJob(199502, next = 199504)
        runJob(199504)

        assertTrue(reported().contains("CNT 170 103"))
        assertEquals(DownloadService::class.java.name, scheduler.getPendingJob(199506)!!.service.className)
        // the retry downloads it whole, and the branding goes on to its installation
        server.corrupt.clear()
        installAfter(runJob(199506, next = 199503))
        runJob(199504)
        assertTrue(reported().containsAll(listOf("CNT 100 103", "BMK 100 301", "KCK 100 201", "LAY 100 1002")))
        assertTrue(app.preferences.isOobiFlowExecuted)
        assertEquals(null, scheduler.getPendingJob(199506))
    }

    @Test
    fun aRebootResumesTheBrandingAndAppEventsAreReported() {
        send("com.evdaro.intent.action.SW_START")
        runJob(199500, next = 199501)
        // the device restarts before registration ran: the boot job runs the stage again, with the
        // retries of earlier failed attempts cleared
        scheduler.cancelAll()
        app.preferences.RETRY_COUNT = 2
        send(Intent.ACTION_BOOT_COMPLETED)
        runJob(199406, next = 199501)
        assertEquals(0, app.preferences.RETRY_COUNT)
        runJob(199501, next = 199502)
        installAfter(runJob(199502, next = 199503))
        runJob(199504)

        // the branded app's first launch, then its removal (it is on the deleted-app reporting list)
        val app101 = Uri.parse("package:" + DeviceApiStubServer.APP_PACKAGE)
        send("com.evdaro.w.installer.receiver.ACTION_PACKAGE_FIRST_LAUNCH") { data = app101; setClass(app, AppListener::class.java) }
        await { scheduler.getPendingJob(199504) != null }
        runJob(199504)
        send(Intent.ACTION_PACKAGE_FULLY_REMOVED) { data = app101; setClass(app, AppListener::class.java) }
        await { scheduler.getPendingJob(199504) != null }
        runJob(199504)

        assertEquals(listOf("FLH 100 101", "CNT 201 101"), reported().takeLast(2))
    }
}
