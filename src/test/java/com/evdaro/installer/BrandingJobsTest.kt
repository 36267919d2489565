package com.evdaro.installer

import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.installer.stub.DeviceApiStubServer
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider
import com.evdaro.w.installer.McmApplication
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
import java.security.Security

/**
 * The current version's branding jobs against the stand-in device API server: each scheduled job
 * is run as JobScheduler would run it.
 */
@RunWith(RobolectricTestRunner::class)
class BrandingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as McmApplication
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)
    private val keys = mapOf(0 to SoftwareKeyStoreProvider.NAME, 9 to "mcm-token", 7 to "client-ort",
        2 to "secret-ort", 5 to "Y29udGVudDpwYXNz")
    private lateinit var server: DeviceApiStubServer

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        com.evdaro.installer.logging.Logger.loggingEnabled = true; com.evdaro.installer.logging.Logger.debugEnabled = true
        if (Security.getProvider(SoftwareKeyStoreProvider.NAME) == null) Security.addProvider(SoftwareKeyStoreProvider())
        keys.forEach { (n, value) -> System.setProperty("mcm.keys.$n", value) }
        // the ORT environment, as the secret-code environment picker stores it
        app.getSharedPreferences("shared", 0).edit().putInt("serverEnvironment", 1).commit()
        server = DeviceApiStubServer(MobileIdUrls.getHost(1), "client-ort", "secret-ort", "Y29udGVudDpwYXNz")
        server.route()
        // a provisioned Sprint device (GID1 000001) with an MDN, a MEID and the updater installed
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        listOf(app, CarrierServiceClient.getInstance(app).context).forEach {
            com.evdaro.ms.smf.Preferences.get(it).writeString("sim", "gid1", "000001")
            shadowOf(it.getSystemService(TelephonyManager::class.java)).apply { setLine1Number("2125550100"); setMeid("A1000012345678") }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.evdaro.ce.updater"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.evdaro.ce.updater" } })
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
        val end = System.currentTimeMillis() + 20000
        while ((if (next != null) scheduler.getPendingJob(next) == null else !shadowOf(service).isJobFinished) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return service
    }

    @Test
    fun firstBrandingRunsFromSwStartToTheReport() {
        app.sendBroadcast(Intent("com.evdaro.intent.action.SW_START").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        runJob(199500, next = 199501)
        runJob(199501, next = 199502)
        assertEquals(DeviceApiStubServer.CONTEXT_ID, app.preferences.contextId)
        runJob(199502, next = 199503)
        assertEquals(listOf("101 ", "102 ", "103 "), server.downloads.sorted())
        runJob(199503, next = 199504)
        runJob(199504)

        println(server.reports)
        assertEquals(1, server.reports.size)
        assertTrue(app.preferences.isOobiFlowExecuted)
    }
}
