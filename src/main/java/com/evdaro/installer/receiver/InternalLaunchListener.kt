/*
 * Handles a broadcast by replacing its action with the start-trigger action string and handing it
 * to AppController.dispatchIntent. Whatever action the broadcast arrived with, the dispatcher sees
 * it as a start trigger.
 */
package com.evdaro.installer.receiver

import android.content.Context
import android.content.Intent
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.logging.Logger
import dagger.android.DaggerBroadcastReceiver
import javax.inject.Inject

private const val TAG = "StartListener"

class InternalLaunchListener : DaggerBroadcastReceiver() {

    @Inject
    lateinit var mAppController: AppController

    override fun onReceive(context: Context, intent: Intent?) {
        // Injection happens here, before mAppController is used below.
        super.onReceive(context, intent)

        // Always dispatch this broadcast as the start trigger action.
        intent?.let {
            // The received Intent is changed in place. A null intent skips this and is dispatched
            // as null.
            it.action = "com.evdaro.intent.action.SW_START"
        }

        Logger.logVerbose(TAG, "MCM - App Launch Trigger-2");
        Logger.logDebug(TAG, "OnReceive: Mobile Installer Triggered Action")

        mAppController.dispatchIntent(context, intent)
    }
}
