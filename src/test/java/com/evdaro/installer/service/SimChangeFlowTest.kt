package com.evdaro.installer.service

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.receiver.OttListener
import com.evdaro.installer.stub.DeviceApiStubServer
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.PublicPreferences
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import com.evdaro.ms.smf.stub.CarrierApiStubServer
import com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider
import com.evdaro.w.installer.McmApplication
import com.evdaro.w.installer.R
import com.evdaro.w.installer.ui.ott.AppConfirmationActivity
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity
import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity
import com.evdaro.w.installer.ui.ott.UserResponseActivity
import jp.norvemex.mobileid.installer.mts.PackInstallJobTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageInstaller
import java.security.Security
import java.util.Properties
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A SIM swap from Sprint to T-Mobile XP, as the user meets it: the SIM broadcast job reads the
 * carrier and its SOCs from the carrier API, the SOC check job works out the apps to show and starts
 * the transition, whose registration gets the transition content from the device API; the user taps
 * through the removal, suggestion and confirmation screens, the changes are made through the
 * installer service and the history screen lists them.
 */
// the device's package installer installs a committed session and removes a package it is asked to
@Config(shadows = [PackInstallJobTest.Sessions::class, SimChangeFlowTest.Uninstalls::class])
@RunWith(RobolectricTestRunner::class)
class SimChangeFlowTest {
    @Implements(PackageInstaller::class)
    class Uninstalls : ShadowPackageInstaller() {
        @Implementation
        override fun uninstall(packageName: String, statusReceiver: IntentSender) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).deletePackage(packageName)
            statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        }
    }

    private val app = RuntimeEnvironment.getApplication() as McmApplication
    private val jobs = app.getSystemService(JobScheduler::class.java)
    private val keys = mapOf(11 to "cid", 14 to "secret", 0 to SoftwareKeyStoreProvider.NAME, 9 to "mcm-token",
        7 to "client-ort", 2 to "secret-ort", 5 to "Y29udGVudDpwYXNz")
    private lateinit var carrier: CarrierApiStubServer
    private lateinit var server: DeviceApiStubServer

    @Before
    fun setUp() {
        val inline = Executor { it.run() }
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().setExecutor(inline)
            .setTaskExecutor(inline).build(), WorkManagerTaskExecutor(inline), true))
        if (Security.getProvider(SoftwareKeyStoreProvider.NAME) == null) Security.addProvider(SoftwareKeyStoreProvider())
        carrier = CarrierApiStubServer(Properties().apply {
            putAll(mapOf("client_id" to "cid", "client_secret" to "secret", "mdn" to "5550100", "xp" to "1",
                "socs" to "TMONTWK:network,HULULIVE1:TRNZ_WZRD_90D"))
        })
        // the client credentials the native keys library hands out, and the server environment
        keys.forEach { (n, value) -> System.setProperty("mcm.keys.$n", value) }
        app.getSharedPreferences("shared", 0).edit().putInt("serverEnvironment", 1).commit()
        System.setProperty("firebase.remoteconfig.isBroadcastValidatorEnabled", "false")
        // the apps of the transition: Hulu shown for the subscription its SOC names, the new app always
        System.setProperty("firebase.remoteconfig.processAppList", """[{"isMandatory":false,"isSocPsiCheckEnabled":true,
            "packageName":"com.hulu.plus","socID":["HULULIVE1"]},{"isMandatory":false,"isSocPsiCheckEnabled":false,
            "packageName":"${DeviceApiStubServer.APP_PACKAGE}"}]""")
        // the device API's transition content: Hulu to remove, an app kept, the new app to install
        server = DeviceApiStubServer(MobileIdUrls.getHost(1), "client-ort", "secret-ort", "Y29udGVudDpwYXNz")
        server.route()
        server.items.retainAll { it.packageName != null }
        server.items.single().state = 200
        listOf(111L to "com.hulu.plus", 112L to "com.example.keep").forEach { (id, pkg) ->
            server.items.add(DeviceApiStubServer.Item(id, "APPLICATION", "${pkg.substringAfter('.')}.apk", pkg, pkg.toByteArray())
                .apply { state = if (pkg == "com.hulu.plus") 300 else 301 })
        }
        // a provisioned device with both apps and the updater installed
        for (pkg in listOf("com.hulu.plus", "com.example.keep", "com.evdaro.ce.updater")) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true } })
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        // the SMF library's SIM reader and token store outlive the test that made them: start clear
        SimIdentity::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        OAuthTokenStore.get(app).run { getAccessTokenForGrant("client_credentials")?.let { removeAccessToken(it) } }
        listOf(app, CarrierServiceClient.getInstance(app).context).forEach {
            Preferences.get(it).writeString("smf", "server_url", carrier.url())
            // the SIM's GID1 as the library keeps it (a T-Mobile SIM)
            Preferences.get(it).writeString("sim", "gid1", "544D")
            shadowOf(it.getSystemService(TelephonyManager::class.java)).apply {
                setNetworkOperator("310260"); setLine1Number("2125550100"); setMeid("A1000012345678")
            }
        }
    }

    @After
    fun tearDown() {
        carrier.stop()
        server.stop()
        keys.keys.forEach { System.clearProperty("mcm.keys.$it") }
        listOf("isBroadcastValidatorEnabled", "processAppList").forEach { System.clearProperty("firebase.remoteconfig.$it") }
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the pending job [id] as the scheduler does, until [next] is pending or else until it finished. */
    private fun runJob(id: Int, next: Int? = null) {
        val job = jobs.getPendingJob(id) ?: error("job $id not pending: ${jobs.allPendingJobs.map { it.id }}")
        jobs.cancel(id)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        service.onStartJob(JobParameters(null, null, id, PersistableBundle(), null, null, 0, false, false, false, null, null, null))
        until("job $id") { if (next != null) jobs.getPendingJob(next) != null else shadowOf(service).isJobFinished }
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        assertEquals(type.name, started.component!!.className)
        return Robolectric.buildActivity(type, started).setup().get()
    }

    /** The texts a screen's list shows. */
    private fun shown(screen: Activity, list: Int): List<String> {
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())
        return texts(screen.findViewById<RecyclerView>(list))
    }

    private fun tap(screen: Activity) = screen.findViewById<Button>(R.id.btn_footer_Positive).performClick()

    private fun installed(pkg: String) = runCatching { app.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    @Test
    fun simSwapToTmobileXpRunsTheTransitionAsTheUserTapsThroughIt() {
        app.preferences.apply {
            mcmSetupTrigLastReceivedTimeStamp = 1
            carrierID = "SPRINT"
            previousCarrierID = "SPRINT"
        }

        OttListener().onReceive(app, Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        runJob(199407, next = 199408)
        assertEquals("TMOBILEXP", app.preferences.ottCheckCarrier)
        // the device holds no credentials yet: the transition's branding starts at authentication
        runJob(199408, next = 199500)
        assertTrue(app.preferences.isOTTFlow)
        val wizard = shadowOf(app).nextStartedActivity
        assertEquals("com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS", wizard.action)
        val removals = Robolectric.buildActivity(MandatoryRemoveAppsActivity::class.java, wizard).setup().get()
        runJob(199500)
        runJob(199501)
        assertTrue(server.registrations.single().contains("\"transitionFlow\":true"))
        // the list of apps to remove shows once registration is done; nothing changes before the user confirms
        until("the removal list") { shown(removals, R.id.rvRemoveApps).any { it.contains("hulu") } }
        assertEquals(null, jobs.getPendingJob(199502))
        tap(removals)

        val suggestions = next(removals, UserResponseActivity::class.java)
        until("the suggestions") { shown(suggestions, R.id.listAppSuggestion).any { it.contains("stubapp") } }
        tap(suggestions)
        // the responses are written off the main thread
        until("the responses") { Executors.newSingleThreadExecutor().submit<Int> {
            suggestions.mAppController.mainDatabase.auxiliaryDao().getAllStatuses().size }.get() == 2 }

        val confirm = next(suggestions, AppConfirmationActivity::class.java)
        until("the chosen changes") { shown(confirm, R.id.rvConfirmationList).let {
            it.containsAll(listOf("Remove", "Install")) && it.any { t -> t.contains("hulu") } && it.any { t -> t.contains("stubapp") } } }
        assertFalse(shown(confirm, R.id.rvConfirmationList).any { it.contains("keep") })
        tap(confirm)
        runJob(199502, next = 199503)
        // Hulu is removed and the new app installed through the installer service; the kept app stays
        assertFalse(installed("com.hulu.plus"))
        assertEquals(3L, app.packageManager.getPackageInfo(DeviceApiStubServer.APP_PACKAGE, 0).longVersionCode)
        assertTrue(installed("com.example.keep"))
        val done = confirm.findViewById<Button>(R.id.btn_footer_Positive)
        until("every change done") { done.isEnabled }
        runJob(199503, next = 199504)
        runJob(199504)

        // Done tells the carrier's transition app of the success
        val tw = ComponentName("com.evdaro.ms.tw", "com.evdaro.ms.tw.Result")
        shadowOf(app.packageManager).addActivityIfNotPresent(tw)
        shadowOf(app.packageManager).addIntentFilterForActivity(tw, IntentFilter("com.evdaro.ms.tw.action.LAUNCH_TRANSITION_RESULT")
            .apply { addCategory(Intent.CATEGORY_DEFAULT) })
        done.performClick()
        val result = generateSequence { shadowOf(app).nextStartedActivity }.first { it.`package` == tw.packageName }
        assertTrue(result.getBooleanExtra("twz_is_transition_complete", false))
        assertFalse(app.preferences.isOTTFlow)

        val history = Robolectric.buildActivity(TransitionHistoryActivity::class.java).setup().get()
        until("the history") { shown(history, R.id.rvItemList).let {
            it.containsAll(listOf("Removed", "Installed")) && it.any { t -> t.contains("hulu") } && it.any { t -> t.contains("stubapp") } } }
    }

    @Test
    fun aSocFetchWithoutATokenIsRetriedOnlyAFewTimes() {
        // the carrier refuses the client's credentials: no fetch of the SOCs gets a token
        System.setProperty("mcm.keys.14", "refused")
        Logger.loggingEnabled = true
        try {
            Robolectric.buildService(SimBroadcastService::class.java).create().get().mGetSimSoc.fetchSocs()
            val failures = { ShadowLog.getLogs().count { it.msg.endsWith("SOC call failed : true") } }
            until("the failed fetches") { failures() >= 7 }
            Thread.sleep(1000)
            assertEquals(7, failures())
        } finally {
            Logger.loggingEnabled = false
            PublicPreferences.get(app).clearLockout()
        }
    }

    @Test
    fun anEmptyHistoryScreenSurvivesARotation() {
        val history = Robolectric.buildActivity(TransitionHistoryActivity::class.java).setup()
        val empty = { history.get().findViewById<Button>(R.id.btnConfirm).text.toString() == "Next" }
        until("the empty history", empty)
        history.recreate()
        until("the empty history again", empty)
    }
}
