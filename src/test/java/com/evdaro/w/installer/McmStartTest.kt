package com.evdaro.w.installer

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.evdaro.installer.receiver.StartListener
import com.evdaro.installer.service.BootCompleteBroadcastService
import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The program's start: the manifest's Application runs the three versions' start-ups, the current
 * version's graph injects its receivers and screens, and a boot broadcast schedules the boot job.
 */
@RunWith(RobolectricTestRunner::class)
class McmStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as McmApplication

    @Test
    fun applicationChainInjectsAndBootSchedulesTheBootJob() {
        assertTrue(app is jp.norvemex.mobileid.installer.WInstallerApp)
        assertFalse(app.preferences.isOobiFlowExecuted)

        StartListener().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(199406)!!
        assertEquals(BootCompleteBroadcastService::class.java.name, job.service.className)
    }

    @Test
    fun completionScreenEndsTheOttFlow() {
        app.preferences.isOTTFlow = true
        val screen = Robolectric.buildActivity(MMNTCompletionActivity::class.java).setup().get()

        screen.findViewById<android.view.View>(R.id.btnDoneCompletion).performClick()

        assertFalse(app.preferences.isOTTFlow)
        assertTrue(screen.isFinishing)
    }
}
