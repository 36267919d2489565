package com.evdaro.w.installer.ui.ott

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdaro.installer.receiver.StartListener
import com.evdaro.w.installer.McmApplication
import com.evdaro.w.installer.R
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.api.Pack
import com.evdaro.w.installer.scheduling.ProgressReceiverEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * The transition wizard: mandatory removals, then suggestions, then the confirmation that runs the
 * changes and ends the flow; each screen lists what the database holds for the flow.
 */
@RunWith(RobolectricTestRunner::class)
class OttWizardTest {
    private val app = RuntimeEnvironment.getApplication() as McmApplication
    private val controller = StartListener().apply { onReceive(app, Intent("none")) }.mAppController

    private fun content(id: Long, pkg: String, state: Int) = Content(
        id = id, type = Content.ContentType.APPLICATION, _package = pkg, ver = "1", jsonData = "{}",
        installContentState = state, appName = pkg.substringAfterLast('.'), filename = "$pkg.apk")

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        assertEquals(type.name, started.component!!.className)
        return Robolectric.buildActivity(type, started).setup().get()
    }

    private fun rows(screen: Activity, list: Int) = screen.findViewById<RecyclerView>(list).adapter?.itemCount ?: 0

    @Test
    fun removalsThenSuggestionsThenConfirmationRunTheChangesIntoTheHistory() {
        val installed = "com.example.remove"
        for (pkg in listOf(installed, "com.example.keep")) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
        })
        Executors.newSingleThreadExecutor().submit {
            controller.mainDatabase.contentDao().savePackContents(
                listOf(Pack(listOf(content(11, installed, 300), content(12, "com.example.keep", 301)))), true)
        }.get()
        app.preferences.listPsiSocValues =
            PackageUtils.serializeBooleanMap(mapOf(installed to true, "com.example.keep" to true))
        app.preferences.isOTTFlow = true

        val removals = Robolectric.buildActivity(MandatoryRemoveAppsActivity::class.java,
            Intent("ACTION_ACTIVITY_SHOWLIST")).setup().get()
        until("the removal list") { rows(removals, R.id.rvRemoveApps) == 1 }
        removals.findViewById<Button>(R.id.btn_footer_Positive).performClick()

        val suggestions = next(removals, UserResponseActivity::class.java)
        until("the suggestions") { rows(suggestions, R.id.listAppSuggestion) == 1 }
        suggestions.findViewById<Button>(R.id.btn_footer_Positive).performClick()
        // the installed app shown checked (in use) is kept: its response is written off the main thread
        until("the responses") { Executors.newSingleThreadExecutor().submit<Int> {
            controller.mainDatabase.auxiliaryDao().getAllStatuses().size }.get() == 2 }

        val confirm = next(suggestions, AppConfirmationActivity::class.java)
        until("the groups") { rows(confirm, R.id.rvConfirmationList) > 0 }
        val done = confirm.findViewById<Button>(R.id.btn_footer_Positive)
        done.performClick()
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertTrue(jobs.getPendingJob(199502) != null)
        assertEquals(app.getString(R.string.titleMakingChanges), confirm.findViewById<TextView>(R.id.actionBarTitle).text)
        assertFalse(done.isEnabled)

        shadowOf(Looper.getMainLooper()).idle()
        confirm.mEventBus.postEvent(ProgressReceiverEvent(content(12, "", 0)))
        until("every item done") { done.isEnabled }
        done.performClick()
        assertFalse(app.preferences.isOTTFlow)

        // the history screen lists what the confirmation recorded
        until("the history") { Executors.newSingleThreadExecutor().submit<Boolean> {
            controller.mainDatabase.transitionHistoryDao().getTransitionHistory().blockingGet().isNotEmpty() }.get() }
        val history = Robolectric.buildActivity(TransitionHistoryActivity::class.java).setup().get()
        until("the history list") { rows(history, R.id.rvItemList) > 0 }
    }
}
