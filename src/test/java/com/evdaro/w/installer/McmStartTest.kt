package com.evdaro.w.installer

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.evdaro.installer.service.OttService
import com.evdaro.installer.receiver.StartListener
import com.evdaro.installer.service.AuthenticationService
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
import org.robolectric.Shadows.shadowOf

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
    fun anUpdateOnAnUntriggeredDeviceWithStoredKeysStartsTheBrandingAtAuthentication() {
        app.preferences.apply { pref_Key1 = "a2V5"; pref_Key2 = "aXY="; contextId = 5 }

        StartListener().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))

        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertEquals(AuthenticationService::class.java.name, jobs.getPendingJob(199500)!!.service.className)
    }

    @Test
    fun ottServiceRepliesInvalidToACallerWithoutThePlatformSignature() {
        val replies = mutableListOf<Message>()
        val service = Messenger(Robolectric.buildService(OttService::class.java).create().get().onBind(Intent())!!)

        service.send(Message.obtain().apply {
            data = Bundle().apply { putSerializable("responseList", hashMapOf("com.example" to 406)) }
            replyTo = Messenger(Handler(Looper.getMainLooper()) { replies.add(Message.obtain(it)) })
        })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(4, replies.single().what)
        assertFalse(replies.single().data.getBoolean("isValid", true))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS" })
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
