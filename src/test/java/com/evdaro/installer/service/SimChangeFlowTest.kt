package com.evdaro.installer.service

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evdaro.installer.receiver.OttListener
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import com.evdaro.ms.smf.stub.CarrierApiStubServer
import com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider
import com.evdaro.w.installer.McmApplication
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity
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
import java.util.Properties
import java.util.concurrent.Executor

/**
 * A SIM swap from Sprint to T-Mobile XP: the SIM broadcast job reads the carrier and the current
 * SOCs from the carrier API, the SOC check job works out the apps to remove, and its broadcast
 * starts the transition flow and opens the wizard.
 */
@RunWith(RobolectricTestRunner::class)
class SimChangeFlowTest {
    private val app = RuntimeEnvironment.getApplication() as McmApplication
    private val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    private lateinit var server: CarrierApiStubServer

    @Before
    fun setUp() {
        val inline = Executor { it.run() }
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().setExecutor(inline)
            .setTaskExecutor(inline).build(), WorkManagerTaskExecutor(inline), true))
        if (Security.getProvider(SoftwareKeyStoreProvider.NAME) == null) Security.addProvider(SoftwareKeyStoreProvider())
        server = CarrierApiStubServer(Properties().apply {
            putAll(mapOf("client_id" to "cid", "client_secret" to "secret", "mdn" to "5550100", "xp" to "1",
                "socs" to "TMONTWK:network,HULULIVE1:TRNZ_WZRD_90D"))
        })
        // the client credentials the native keys library hands out, and the server environment
        System.setProperty("mcm.keys.11", "cid")
        System.setProperty("mcm.keys.14", "secret")
        System.setProperty("firebase.remoteconfig.isBroadcastValidatorEnabled", "false")
        // the SMF library's SIM reader and token store outlive the test that made them: start clear
        SimIdentity::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        OAuthTokenStore.get(app).run { getAccessTokenForGrant("client_credentials")?.let { removeAccessToken(it) } }
        val lib = CarrierServiceClient.getInstance(app).context
        listOf(app, lib).forEach {
            Preferences.get(it).writeString("smf", "server_url", server.url())
            // the SIM's GID1 as the library keeps it (a T-Mobile SIM)
            Preferences.get(it).writeString("sim", "gid1", "544D")
            shadowOf(it.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        listOf("mcm.keys.11", "mcm.keys.14", "firebase.remoteconfig.isBroadcastValidatorEnabled").forEach { System.clearProperty(it) }
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun simSwapToTmobileXpOpensTheWizardWithTheAppsToRemove() {
        app.preferences.apply {
            mcmSetupTrigLastReceivedTimeStamp = 1
            carrierID = "SPRINT"
            previousCarrierID = "SPRINT"
        }

        OttListener().onReceive(app, Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        assertTrue(jobs.getPendingJob(199407) != null)

        Robolectric.buildService(SimBroadcastService::class.java).create().get().onStartJob(null)
        until("the SOC check job") { jobs.getPendingJob(199408) != null }
        assertEquals("TMOBILEXP", app.preferences.ottCheckCarrier)

        Robolectric.buildService(PsiSocService::class.java).create().get().onStartJob(null)
        until("the wizard") { app.preferences.isOTTFlow }
        assertTrue(app.preferences.listPsiSocValues!!.contains("com.hulu.plus"))
        // the device holds no credentials yet: the transition's branding starts at authentication
        assertTrue(jobs.getPendingJob(199500) != null)
        val wizard = shadowOf(app).nextStartedActivity
        assertEquals(MandatoryRemoveAppsActivity::class.java.name, wizard.component!!.className)
        assertEquals("com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS", wizard.action)
    }
}
