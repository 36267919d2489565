package com.evdaro.ms.smf

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evdaro.ms.smf.configuration.ConfigurationWork
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A boot or package broadcast reaches ConfigurationReceiver from the manifest, which queues
 * ConfigurationWork on WorkManager; the work turns the library's activities on while no other SMF
 * package is installed, and off when one is.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = listOf("VolteHelpActivity", "CallingPlusHelpActivity", "CallingPlusQuickStartActivity",
        "VowifiEnablement", "OAuthAuthorize", "PermissionsActivity")
        .map { ComponentName(app.packageName, "com.evdaro.ms.smf.activities.$it") }

    @Before
    fun runWorkInline() {
        // On a device the manifest's startup provider initialises WorkManager; here it runs on the
        // test thread with an in-memory database.
        val inline = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(inline), true))
    }

    private fun broadcastAndRunWork(intent: Intent) {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val infos = WorkManager.getInstance(app).getWorkInfosByTag(ConfigurationWork::class.java.name).get()
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), infos.map { it.state }.distinct())
    }

    private fun states() = activities.map { app.packageManager.getComponentEnabledSetting(it) }.distinct()

    @Test
    fun bootEnablesTheActivitiesWhenNoSmfPackageIsInstalled() {
        broadcastAndRunWork(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED), states())
    }

    @Test
    fun anInstalledSmfPackageDisablesThem() {
        // a carrier services package whose signer list holds no unknown signer
        val signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.evdaro.ms.smf.services"
            applicationInfo = ApplicationInfo().apply { packageName = "com.evdaro.ms.smf.services"; enabled = true }
            this.signingInfo = signingInfo
        })
        broadcastAndRunWork(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_DISABLED), states())
    }
}
