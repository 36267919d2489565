/*
 * Hands every received broadcast to AppController.dispatchIntent unchanged. Its logging treats
 * each delivery as the app's first launch.
 */
package com.evdaro.installer.receiver

import android.content.Context
import android.content.Intent
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.logging.Logger
import dagger.android.DaggerBroadcastReceiver
import javax.inject.Inject

private const val TAG = "StartListener"

class StartListener : DaggerBroadcastReceiver() {

    @Inject
    lateinit var mAppController: AppController

    override fun onReceive(context: Context, intent: Intent?) {
        // The Dagger base receiver injects here, so the lateinit controller is ready for the
        // dispatch call.
        super.onReceive(context, intent)

        Logger.logVerbose(TAG, "MCM - App First Launch");
        Logger.logDebug(TAG, "OnReceive: Action::${intent?.action}")

        mAppController.dispatchIntent(context, intent)
    }
}
