/*
 * Lets a broadcast carrying a matching secret extra drive AppController, Preferences, KeyStor and
 * two use cases directly. Dagger fills all five fields in super.onReceive, and every extra is read
 * up front. The secret check then returns early, and one branch of an else-if chain on the action
 * runs. Unmatched actions do nothing, and use cases start through a DefaultTransformer, which
 * subscribes on the IO scheduler.
 */
package com.evdaro.installer.receiver

import android.content.Context
import android.content.Intent
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.usecase.KickActivationUseCase
import com.evdaro.installer.usecase.LayoutInstaller
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.security.KeyStor
import dagger.android.DaggerBroadcastReceiver
import javax.inject.Inject

class TestReceiver : DaggerBroadcastReceiver() {


    private val TAG = "TestReceiver"
    private val testAction = "testAction"
    private val internalAction = "internalAction"


    /**
     * The secretKey extra is compared to this value ignoring case, so no action below runs without
     * it.
     */
    private val expectedSecret = "<TEST_RECEIVER_SECRET>"
    private val secretKeyExtra = "secretKey"

    /**
     * These strings are matched exactly against intent.action. RESET_LAYOUT and TEST_TRIGGER are
     * also compared against the layout and trigger extras.
     */
    val reregisterAction = "REREGISTER"
    val triggerMcmAction = "Trigger_MCM"
    val reportingAction = "Reporting"
    val resetTokenAction = "RESET_TOKEN"
    val appUsageAction = "APP_USAGE"
    val resetLayoutAction = "RESET_LAYOUT"
    val testTriggerAction = "TEST_TRIGGER"
    val testRemoteConfigAction = "ACTION_TEST_REMOTE_CONFIG"

    @Inject
    lateinit var mAppController: AppController

    @Inject
    protected lateinit var preferences: Preferences

    @Inject
    lateinit var mKeyStore: KeyStor

    @Inject
    lateinit var installLayout: LayoutInstaller

    @Inject
    lateinit var kickContent: KickActivationUseCase

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)

        Logger.logDebug(TAG, "OnReceive: Action::${intent?.action}")
        val secretKey = intent?.getStringExtra(secretKeyExtra)
        val action = intent?.action
        val internalAction = intent?.getStringExtra(internalAction)
        val layout = intent?.getStringExtra("layout")
        val trigger = intent?.getStringExtra("trigger")
        // A null intent makes secretKey null, so the check below returns before any of the !!
        // reads on these nullable values.
        val interval = intent?.getIntExtra("intervel", 0)
        val start_time = intent?.getIntExtra("starttime", 0)
        val pkgName = intent?.getStringExtra("package")
        val forceState = intent?.getBooleanExtra("forceState", false)

        if (secretKey == null || !secretKey.equals(expectedSecret, ignoreCase = true)) {
            Logger.logDebug(TAG, "Wrong secret value")
            return
        }

        if (action == reregisterAction) {
            Logger.logDebug(
                TAG,
                "Re-Register Task rescheduled to 1 min later for Testing purpose ONLY"
            )
            // The data extra is a count of minutes and defaults to 1. For example, data=5
            // reschedules after 5 × AppConfig.ONE_MINUTE_MILLIS milliseconds.
            val intervalMinutes = intent!!.getIntExtra("data", 1);

            // cancel regular scheduled registration job
            mAppController.jobScheduler.cancel(199501)

            // minutes to milliseconds
            val minDiff = intervalMinutes.toLong()*AppConfig.ONE_MINUTE_MILLIS;

            mAppController.rescheduleRegistrationJob(minDiff);

        } else if (action == triggerMcmAction) {

            // forceState is false when the extra is absent.
            mAppController.triggerMcmSetup(forceState!!)

        } else if (action == reportingAction) {
            mAppController.runReportingJob()
        } else if (action == resetTokenAction) {
            // Inside RESET_TOKEN the layout extra is checked first, then the trigger extra. Only
            // when neither matches is the token reset.
            if(layout == resetLayoutAction) {
                // The flag is cleared before installLayout starts.
                preferences.isOobiFlowExecuted = false
                this.installLayout.installLayout(DefaultTransformer());
            } else if (trigger == testTriggerAction) {
                this.kickContent.execute(DefaultTransformer());
            } else {
                Logger.logDebug(
                        TAG,
                        "Received Request to RESET the Token"
                );

                // Swaps between the two carrier IDs and copies the new value into
                // previousCarrierID. For example, BOOST becomes BOOSTNEW; any other ID is left
                // unchanged.
                if (preferences.carrierID == "BOOSTNEW") {
                    preferences.carrierID = "BOOST";
                    preferences.previousCarrierID = "BOOST";
                } else if (preferences.carrierID == "BOOST") {
                    preferences.carrierID = "BOOSTNEW";
                    preferences.previousCarrierID = "BOOSTNEW";
                }

                // Each reset shifts contextId by 10, so 3 becomes 13.
                preferences.contextId = preferences.contextId + 10

                mKeyStore.setToken("sampletoken");
            }
        } else if (action == testTriggerAction) {
            this.kickContent.execute(DefaultTransformer());
        } else if (action == appUsageAction) {
            Logger.logDebug(
                TAG,
                "Received Request run App Usage"
            );
            // Absent interval or start-time extras store 0.
            preferences.appUsageInterval = interval!!;
            preferences.appUsageStartInterval = start_time!!;

            // Without a package extra, the receiver's own app package is used.
            if(null == pkgName) {
                preferences.appUsagePackage = context.packageName;
            } else {
                preferences.appUsagePackage = pkgName
            }

            // The pending app-usage job is cancelled first and then run again with the values just
            // stored.
            mAppController.jobScheduler.cancel(199505)
            mAppController.runAppUsageJob()
        } else if (action == testRemoteConfigAction) {
            Logger.logDebug(
                TAG,
                "Received Request Test Remote Config"
            );
            // Fetches and reports through the Firebase components held by AppController.
            mAppController.mFirebaseComponents.fetchAndReport()
        }
    }
}
