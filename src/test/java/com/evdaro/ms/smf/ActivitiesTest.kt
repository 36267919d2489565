package com.evdaro.ms.smf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.ms.smf.activities.CallingPlusHelpActivity
import com.evdaro.ms.smf.activities.CallingPlusQuickStartActivity
import com.evdaro.ms.smf.activities.PermissionsActivity
import com.evdaro.ms.smf.activities.VolteHelpActivity
import com.evdaro.ms.smf.activities.VowifiEnablement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each library screen resolves from the action its launcher uses and shows its content.
 */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T : Activity> open(cls: Class<T>, action: String, extras: Intent.() -> Unit = {}): T {
        val intent = Intent("com.evdaro.ms.smf.action.$action").setPackage(app.packageName).apply(extras)
        assertEquals(cls.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun Activity.resultCode() = shadowOf(this).resultCode

    @Test
    fun quickStartWalksItsFourSlidesAndReturnsOk() {
        val activity = open(CallingPlusQuickStartActivity::class.java, "LAUNCH_CALLING_PLUS_QUICK_START")
        val title = activity.findViewById<TextView>(R.id.sprint_smf_qs_content_title)
        val next = activity.findViewById<Button>(R.id.sprint_smf_qs_primary_action)
        assertEquals(activity.getString(R.string.sprint_smf_cp_more_ways_title), title.text.toString())
        repeat(3) { next.performClick() }
        assertEquals(activity.getString(R.string.sprint_smf_cp_get_started_title), title.text.toString())
        assertEquals(activity.getString(R.string.sprint_smf_done), next.text.toString())
        next.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, activity.resultCode())
    }

    private fun FragmentActivity.topics(vararg keys: String) {
        val list = supportFragmentManager.findFragmentById(R.id.sprint_smf_main_content) as PreferenceFragmentCompat
        keys.forEach { assertNotNull(it, list.findPreference(it)) }
        assertEquals(Activity.RESULT_OK, resultCode())
    }

    @Test
    fun helpScreensListTheirTopics() {
        val volte = open(VolteHelpActivity::class.java, "LAUNCH_VOLTE_HELP")
        assertEquals(volte.getString(R.string.sprint_smf_volte_help_title), volte.title.toString())
        volte.topics("sprint_smf_volte_faq", "sprint_smf_wfc_faq")

        // a handset outside the Calling Plus list gets the Wi-Fi Calling topics
        val callingPlus = open(CallingPlusHelpActivity::class.java, "LAUNCH_CALLING_PLUS_HELP")
        assertEquals(callingPlus.getString(R.string.sprint_smf_wfc_help_title), callingPlus.title.toString())
        callingPlus.topics("sprint_smf_wfc_overview", "sprint_smf_wfc_faq")
    }

    @Test
    fun permissionsScreenReportsItsResultCodes() {
        val list = PermissionsActivity.EXTRA_PERMISSION_LIST
        assertEquals(101, open(PermissionsActivity::class.java, "REQUEST_PERMISSIONS").resultCode())

        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        assertEquals(102, open(PermissionsActivity::class.java, "REQUEST_PERMISSIONS") {
            putStringArrayListExtra(list, arrayListOf(Manifest.permission.RECEIVE_BOOT_COMPLETED))
        }.resultCode())

        val asking = open(PermissionsActivity::class.java, "REQUEST_PERMISSIONS") {
            putStringArrayListExtra(list, arrayListOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED))
        }
        val request = shadowOf(asking).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions)
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(100, asking.resultCode())
        assertEquals(listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED),
            shadowOf(asking).resultIntent.getIntegerArrayListExtra("smf_permission_results"))
    }

    @Test
    fun permissionsScreenEndsAnInterruptedRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        val asking = open(PermissionsActivity::class.java, "REQUEST_PERMISSIONS") {
            putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSION_LIST,
                arrayListOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED))
        }
        // an interrupted request answers with no results
        asking.onRequestPermissionsResult(shadowOf(asking).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertTrue(asking.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, asking.resultCode())
    }

    @Test
    fun wifiCallingScreenRefusesACallerWithoutToken() {
        val activity = open(VowifiEnablement::class.java, "MANAGE_WIFI_CALLING")
        assertTrue(activity.isFinishing)
        assertEquals(103, activity.resultCode())
    }
}
