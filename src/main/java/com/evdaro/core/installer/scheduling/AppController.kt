/*
 * Drives a staged device setup flow: it turns system and app broadcasts into JobScheduler jobs and
 * advances a stored stage as each job reports back. dispatchIntent sends each intent to a handler.
 * The handlers write preferences.currentAppState and then call runProcess, which schedules the job
 * for that stage. Job services report through handleJobEvent, whose success path moves the stage
 * through authentication, registration, an optional OTT step, download, installation and
 * reporting, then to NONE. The stored stage, the trigger timestamp and the running flag in
 * preferences are shared by most paths, so a handler has to write the stage before runProcess
 * reads it.
 */
package com.evdaro.core.installer.scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.config.AppConfig.ProcessStage
import com.evdaro.installer.database.MainDatabase
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.installer.service.BootCompleteBroadcastService
import com.evdaro.installer.service.PsiSocService
import com.evdaro.installer.service.SimBroadcastService
import com.evdaro.installer.usecase.AppEventsUseCase
import com.evdaro.w.installer.model.MobileIDPreferences
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.scheduling.ExecutionStatus
import com.evdaro.w.installer.scheduling.JobStatusEvent
import com.evdaro.w.installer.security.KeyStor
import com.evdaro.w.installer.ui.PreferencesActivity
import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity
import retrofit2.HttpException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named

/**
 * Dispatches the incoming intents and job results and schedules the next job of the branding process.
 */
class AppController @Inject constructor() {

    /**
     * Holds the flags, credentials, intervals and the stage index that the handlers read and
     * write; the stage is looked up as ProcessStage.values()[currentAppState].
     */
    @Inject
    lateinit var preferences: Preferences

    @Inject
    lateinit var idPreferences: MobileIDPreferences

    @Inject
    lateinit var jobScheduler: JobScheduler

    /**
     * The download, installation and reporting jobs are injected ready-built and scheduled as they
     * are; scheduling a JobInfo whose id is already pending replaces that pending job.
     */
    @Inject
    @field:Named("DOWNLOAD_SERVICE_JOB")
    lateinit var downloadJobInfo: JobInfo

    /**
     * Injected as a builder so rescheduleRegistrationJob can set a minimum latency before
     * building. The instance is shared, so the latency set there stays on it for every later
     * build, runRegistrationJob included.
     */
    @Inject
    @field:Named("REGISTRATION_SERVICE_JOB")
    lateinit var registrationJobInfo: JobInfo.Builder

    @Inject
    @field:Named("INSTALLATION_SERVICE_JOB")
    lateinit var installJobInfo: JobInfo

    /**
     * Shared builder: handleFailedJob and scheduleBootBranding set a minimum latency on it, and
     * runAuthenticationJob later builds from it with whatever latency was set last.
     */
    @Inject
    @field:Named("AUTHENTICATION_SERVICE_JOB")
    lateinit var authenticationJobInfo: JobInfo.Builder

    @Inject
    @field:Named("REPORT_SERVICE_JOB")
    lateinit var reportingJobInfo: JobInfo

    @Inject
    @field:Named("PERIODIC_UPDATE_JOB")
    lateinit var periodicUpdateJob: JobInfo

    /**
     * Shared builder: scheduleAppUsageJob sets appUsageCollectInterval as its minimum latency,
     * which then also applies when runAppUsageJob builds from it.
     */
    @Inject
    @field:Named("APP_USAGE_SERVICE_JOB")
    lateinit var appUsageJob: JobInfo.Builder

    @Inject
    @field:Named("APP_USAGE_SERVICE_JOB_PERIODIC")
    lateinit var appUsageJobPeriodic: JobInfo

    /**
     * Built only in scheduleErrorRetry, which sets the delay from computeRetryDelay as the minimum
     * latency just before each build.
     */
    @Inject
    @field:Named("PERIODIC_ERROR_UPDATE_JOB")
    lateinit var periodicErrorUpdateJob: JobInfo.Builder

    @Inject
    lateinit var mKeyStore: KeyStor

    @Inject
    lateinit var mContext: Context

    @Inject
    lateinit var mDeviceEventsReportsHandler: AppEventsUseCase

    @Inject
    lateinit var mFirebaseComponents: RemoteConfigManager

    @Inject
    lateinit var mainDatabase: MainDatabase

    /**
     * Its hasCarrierId, waitForCarrierCheck and isNotServiceActive calls gate the package-replace
     * and boot paths below.
     */
    @Inject
    lateinit var mSmfProperties: DeviceProvisioner

    /**
     * Dispatch an intent for further processing
     *
     * @param context The application context
     * @param intent  The intent to dispatch
     */
    fun dispatchIntent(context: Context?, intent: Intent?) {
        // Runs before the action switch, so the clear-memory flag carried in the extras is applied
        // even to intents that end up unhandled.
        handleClearMemoryTrigger(intent)
        val action = intent?.action

        // A null intent, a null action or an action not listed falls through to the log line; each
        // matched action returns right after its handler.
        if (intent != null && action != null) {
            when (action) {
                "com.evdaro.intent.action.SW_START" -> {
                    // Passing true makes triggerMcmSetup check whether a run is already underway
                    // before it resets the flow.
                    triggerMcmSetup(true)
                    return
                }

                "com.evdaro.intent.action.OTT_TRANSITION" -> {
                    handleOttTransition()
                    return
                }

                "android.intent.action.SIM_STATE_CHANGED" -> {
                    handleSimStateChanged(intent)
                    return
                }

                Intent.ACTION_BOOT_COMPLETED -> {
                    scheduleBootCompleteJob()
                    return
                }

                "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS" -> {
                    handleOttResponse(intent)
                    return
                }

                Telephony.Sms.Intents.SECRET_CODE_ACTION -> {
                    handleSecretCode(intent)
                    return
                }

                Intent.ACTION_PACKAGE_FULLY_REMOVED -> {
                    handlePackageRemoved(intent)
                    return
                }

                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    handlePackageReplaced(intent)
                    return
                }

                "com.evdaro.w.installer.receiver.ACTION_PACKAGE_FIRST_LAUNCH" -> {
                    handleFirstLaunch(intent)
                    return
                }

            }
        }

        Logger.logInfo(LOGGER_TAG, "Unhandled intent")
    }

    private fun scheduleBootCompleteJob() {
        // Uses the fixed id 199406, and scheduling replaces a pending job with the same id, so
        // repeated boot broadcasts leave at most one such job.
        val serviceComponent = ComponentName(mContext, BootCompleteBroadcastService::class.java)

        val builder = JobInfo.Builder(199406, serviceComponent)

        // setPersisted keeps the job across reboots, and the retry backoff grows linearly from
        // preferences.minRetryInterval.
        builder.setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED or JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)

        Logger.logInfo(LOGGER_TAG, "Triggering BootCompleteBroadcastService")
        jobScheduler.schedule(builder.build())
    }



    private fun handleClearMemoryTrigger(intent: Intent?) {
        if (intent != null) {
            val bundle = intent.extras
            // The stored flag changes only when the extra is present, so an intent without the key
            // keeps the previous value; in this class it is written nowhere else.
            if (bundle != null && bundle.containsKey("MI_TRIGGER_KEY")) {
                preferences.isClearMemoryEnabled =
                    bundle.getBoolean("MI_TRIGGER_KEY", false)
            }
            if (preferences.isClearMemoryEnabled) {
                Logger.logVerbose(LOGGER_TAG, "Force Re-branding enabled")
            }
        }
    }

    private fun handleSimStateChanged(intent: Intent) {
        Logger.logDebug(LOGGER_TAG, "MCM Received SIM Change")
        val bundle = intent.extras
        // The state arrives as the "ss" string extra. Only a case-insensitive "LOADED" schedules
        // the SIM broadcast job; any other value is just logged, and a missing extra does nothing.
        if (bundle != null && bundle.containsKey("ss")) {
            val simState = bundle.getString("ss")
            if ("LOADED".equals(simState, true)) {
                Logger.logVerbose(LOGGER_TAG, "MCM Received SIM Change")
                Logger.logInfo(LOGGER_TAG, "Current State is $simState")
                //SIM is properly loaded
                scheduleSimBroadcast()
            } else {
                Logger.logInfo(LOGGER_TAG, "SIM state is not LOADED current State is $simState")
            }
        }
    }


    fun triggerMcmSetup(skipJobCheck: Boolean) {
        // An OTT flow in progress blocks this trigger; isOTTFlow is cleared in the reporting
        // branch of handleSuccessfulJob and in showMmntCompletion.
        if (preferences.isOTTFlow) {
            return
        }

        Logger.logVerbose(LOGGER_TAG, "MCM Triggered :: Download Action Received")

        // The early-return check applies only when skipJobCheck is true and a run is marked
        // running or the OOBE flow ran; with skipJobCheck false the method goes straight to the
        // reset below.
        if (skipJobCheck && (preferences.isClientProcessRunning || preferences.isOobiFlowExecuted)) {
            if (!preferences.layoutSetupIsError && !preferences.isClearMemoryEnabled && jobScheduler.allPendingJobs.size > 0) {
                if (!preferences.isBootCompleteOOBEFlowTriggered) {
                    Logger.logVerbose(
                        LOGGER_TAG,
                        "MCM already triggered on ${preferences.mcmSetupTrigLastReceivedTimeStamp}"
                    )
                    if (jobScheduler.allPendingJobs.size == 0) rescheduleRegistrationJob()
                    return
                }
            }
        }
        // Reset order: mark running, set the stage to AUTHENTICATION, stamp the trigger, cancel
        // old jobs, then run. cancelStaleJobs has to come before runProcess, because
        // runAuthenticationJob schedules nothing while job 199500 is still pending.
        idPreferences.setMcmInternalVersion()
        preferences.isClientProcessRunning = true
        preferences.isBootCompleteOOBEFlowTriggered = false
        preferences.currentAppState = ProcessStage.AUTHENTICATION.value
        // With skipJobCheck false the stamp is forced; with true it is written only under
        // updateMcmTimestamp's own conditions.
        updateMcmTimestamp(!skipJobCheck)
        cancelStaleJobs()
        runProcess(ProcessStage.AUTHENTICATION)
    }


    /**
     * Also called with an empty Intent from runProcess and handleBootComplete. The intent
     * parameter is never read, so the outcome depends only on stored preferences and the ID client
     * state.
     */
    private fun handlePackageReplaced(intent: Intent?) {
        //To handle devices where we need to prevent branding for now
        if(preferences.isDeviceNotXP){
            Logger.logVerbose(LOGGER_TAG, "Device is not XP before preventing branding on old device.")
            preferences.isMCMBrandingCompleted = true
            preferences.isOobiFlowExecuted = true
            preferences.isDeviceNotXP = false
        }

        val isTriggered = isMcmTriggered()
        Logger.logDebug(LOGGER_TAG, "MY_PACKAGE_REPLACED Received: Inside handlePackageReplaced()")
        preferences.updateAvailable = false
        idPreferences.setMcmInternalVersion()
        val key1 = preferences.pref_Key1
        if (!key1.isNullOrEmpty()) {
            val key2 = preferences.pref_Key2
            // On a triggered device, stored credentials and a positive context id mean
            // authentication already happened, so registration restarts directly.
            if (!key2.isNullOrEmpty() && preferences.contextId > 0 && isTriggered) {
                // When usage collection is configured (interval not -1) and the device model is
                // not in the remote modification list, existing carrier ids let registration
                // restart at once, without the carrier lookup below.
                if (preferences.appUsageCollectInterval != -1L &&
                    !PackageUtils.isDeviceModelListed(mFirebaseComponents.modelModificationList)
                ) {
                    if (!preferences.carrierID.isNullOrBlank() && !preferences.previousCarrierID.isNullOrBlank()) {
                        preferences.currentAppState = ProcessStage.REGISTER.value
                        cancelStaleJobs()
                        // The stage was just set to REGISTER, so this lookup gives
                        // ProcessStage.REGISTER provided that stage's value equals its index in
                        // values().
                        runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
                        return
                    }
                }
                // Otherwise hasCarrierId is called first, and registration then restarts in the
                // same way.
                mSmfProperties.hasCarrierId()
                Logger.logInfo(LOGGER_TAG,"CarrierID set completed CarrierID: ${preferences.carrierID}")
                preferences.currentAppState =
                    ProcessStage.REGISTER.value
                cancelStaleJobs()
                runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
                return
            }
        }
        // Reached when the stored credentials don't apply. A device the ID client reports as MCM
        // waits for a trigger. Otherwise, a completed ID installation whose carrier check passes
        // is rebranded from scratch, and anything else continues below.
        try {
            if (idPreferences.isDeviceMCM()) {
                if (isTriggered) {
                    triggerMcmSetup(false)
                } else {
                    Logger.logVerbose(LOGGER_TAG, "MCM is waiting to be triggered.")
                }
                return
            } else if (mSmfProperties.waitForCarrierCheck() && idPreferences.isIDInstallationCompleted()) {
                // The timestamp and running flag are zeroed before triggerMcmSetup(false). A false
                // argument forces updateMcmTimestamp to stamp, so a fresh trigger time is written.
                preferences.mcmSetupTrigLastReceivedTimeStamp = 0
                preferences.isClientProcessRunning = false
                Logger.logVerbose(LOGGER_TAG, "MCM is Branding the Device")
                triggerMcmSetup(false)
                return
            } else {
                Logger.logDebug(LOGGER_TAG, "MCM continues the executions")
            }
        } catch (ex: Exception) {
            // An exception from these checks is logged, and execution goes on to the update path
            // below rather than returning.
            Logger.logError(LOGGER_TAG, "MCM continues the executions ${ex.message}", ex, true)
        }
        Logger.logVerbose(LOGGER_TAG, "MCM Updated over ID Client")
        if (idPreferences.isIDInstallationCompleted()) {
            preferences.isMCMBrandingCompleted = true
            preferences.isOobiFlowExecuted = true
        }
        // handlePackageReplaced sets this flag and isMCMBrandingCompleted; the INSTALLATION branch
        // of handleSuccessfulJob logs the version and clears both once an installation succeeds.
        preferences.isIdUpdatedToMcm = true
        triggerMcmSetup(false)
    }



    /**
     * Handles Boot Complete Action. there are two scenarios
     * 1. Client is already running and was interrupted
     * 2. Client is not running
     *
     * @param intent Intent
     */
    fun handleBootComplete(intent: Intent?) {
        Logger.logInfo(LOGGER_TAG, "Client Interrupted previously cause if BOOT?:  ${preferences.isClientProcessRunning}")
        // First case: no OOBE run and nothing running. Boot branding needs the remote flag and an
        // eligible carrier. It marks the run as boot-triggered and schedules a delayed
        // authentication instead of running one now.
        if (!preferences.isOobiFlowExecuted && !preferences.isClientProcessRunning) {
            if(mFirebaseComponents.remoteConfig.getBoolean("isBootBrandingEnabled") && isEligibleCarrier()){
                preferences.isClientProcessRunning = true
                preferences.isBootCompleteOOBEFlowTriggered = true
                updateMcmTimestamp(false)
                scheduleBootBranding()
                return
            }
            Logger.logVerbose(LOGGER_TAG, "Boot Complete Branding is disabled or device not eligible")
        }
        // An interrupted run resumes. A missing carrier id or an inactive service sends it back to
        // REGISTER, and an interrupted INSTALLATION restarts from DOWNLOADING after job 199502 is
        // cancelled. Example: stored stage INSTALLATION with a carrier id and an active service
        // resumes at DOWNLOADING.
        if (preferences.isClientProcessRunning) {
            Logger.logVerbose(LOGGER_TAG, "Boot Complete : MCM is running ")
            cancelStaleJobs()
            if (preferences.carrierID.isNullOrBlank() || mSmfProperties.isNotServiceActive()) {
                preferences.currentAppState = ProcessStage.REGISTER.value
            }
            if (ProcessStage.values()[preferences.currentAppState.toInt()] === ProcessStage.INSTALLATION) {
                jobScheduler.cancel(199502)
                preferences.currentAppState = ProcessStage.DOWNLOADING.value
            }
            runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
        } else if (preferences.carrierID.isNullOrBlank() && isMcmTriggered()) {
            Logger.logInfo(LOGGER_TAG, "Boot Complete : MCM Registration Triggered")
            preferences.currentAppState = ProcessStage.REGISTER.value
            runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
        } else if (!isMcmTriggered() && idPreferences.isMobileIDTriggered()) {
                Logger.logVerbose(LOGGER_TAG,"Boot Complete : Id is triggered. MCM is replaced in MR or MU so performing package replace")
                handlePackageReplaced(Intent())
        } else {
            // Every remaining case only re-arms the periodic registration job.
            Logger.logVerbose(LOGGER_TAG, "Boot Complete : MCM is not running. Send to reschedule")
            rescheduleRegistrationJob()
        }
    }

    private fun handleSecretCode(intent: Intent) {
        // Only intents with a data URI are checked, and the host has to equal a fixed code,
        // compared case-insensitively. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
        // context that is not an activity.
        intent.data?.let {
            try {
                if ("626234".equals(it.host, ignoreCase = true)) {
                    val preferencesIntent = Intent(mContext, PreferencesActivity::class.java)
                    preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mContext.startActivity(preferencesIntent)
                }
            } catch (ex: Exception) {
                Logger.logError(
                    LOGGER_TAG,
                    "onHandleIntent(): Failed to launch recovery intent action",
                    ex,
                    true
                )
            }
        }
    }

    /**
     * Handles the OTT rebranding response
     *
     * @param intent Intent
     */
    fun handleOttResponse(intent: Intent? = null) {
        val broadcastKey = intent?.getIntExtra("key1", 0) ?: 0
        // When the validator is on, a missing key, which reads as 0, or a key that fails
        // PackageUtils.isFeatureEnabled rejects the broadcast before any state changes.
        if (mFirebaseComponents.isBroadcastValidatorEnabled()) {
            if (broadcastKey == 0) {
                Logger.logDebug(LOGGER_TAG, "Broadcast is not valid")
                return
            } else if (!PackageUtils.isFeatureEnabled(broadcastKey, mContext)) {
                Logger.logDebug(LOGGER_TAG, "BroadcastKey is invalid")
                return
            } else {
                Logger.logDebug(LOGGER_TAG, "BroadcastKey is valid")
            }
        } else {
            Logger.logDebug(LOGGER_TAG, "Broadcast Validator is not Enabled")
        }
        // Entering the OTT flow clears the app filter and sets isOTTFlow. That flag blocks
        // triggerMcmSetup and makes a successful registration stop in the OTT stage.
        preferences.listOTTAppFilter = emptySet()
        preferences.isOTTFlow = true
        // The "response" extra has to be a Map of String to Int or absent; when it is absent,
        // ottResponse is set to null.
        val selectedRebranding = intent?.getSerializableExtra("response")
        preferences.ottResponse =
            (selectedRebranding as Map<String, Int>?)?.let { PackageUtils.serializeIntegerMap(it) }
        // isDeviceRevert is written only when an intent is given; a call with the default null
        // keeps the previous value.
        if (intent != null) {
            preferences.isDeviceRevert = intent.getBooleanExtra("isRevert", false)
        }
        Logger.logDebug(LOGGER_TAG, "List response $selectedRebranding")
        updateMcmTimestamp(false)
        idPreferences.setMcmInternalVersion()
        // As in handlePackageReplaced, stored credentials and a positive context id skip
        // authentication and start at REGISTER.
        val key1 = preferences.pref_Key1
        preferences.currentAppState = if (!key1.isNullOrEmpty() &&
            !preferences.pref_Key2.isNullOrEmpty() &&
            preferences.contextId > 0
        ) {
            ProcessStage.REGISTER.value
        } else {
                ProcessStage.AUTHENTICATION.value

        }
        preferences.isJobReregistered = false
        // Unlike cancelStaleJobs, cancelAll also drops the app usage job 199505 and the jobs whose
        // class name holds the excluded package.
        jobScheduler.cancelAll()
        runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
        // Launched after the first stage job is scheduled; NEW_TASK and CLEAR_TASK start the
        // activity in a fresh task.
        launchRemoveAppsActivity()
    }

    /**
     * Handles Job Events.
     *
     * @param event JobStatusEvent
     */
    fun handleJobEvent(event: JobStatusEvent) {
        Logger.logInfo(
            LOGGER_TAG,
            "Response from : ${event.jobType} job. ExecutionStatus ${event.jobStatus} "
        )
        // The stored stage, not the event's jobType, picks most branches. It has to be a valid
        // index into ProcessStage.values(), or the lookup throws ArrayIndexOutOfBoundsException.
        val currentAppState =
            ProcessStage.values()[preferences.currentAppState.toInt()]
        Logger.logInfo(LOGGER_TAG, "Current App State: $currentAppState")
        // Any status other than success or failure is ignored.
        if (event.jobStatus === ExecutionStatus.EXECUTION_SUCCESSFUL) {
            handleSuccessfulJob(event, currentAppState)
        } else if (event.jobStatus === ExecutionStatus.EXECUTION_FAILED) {
            handleFailedJob(event, currentAppState)
        }
    }

    /**
     * Handles successful job
     *
     * @param event job event
     * @param currentAppState current app state
     */
    private fun handleSuccessfulJob(event: JobStatusEvent, currentAppState: ProcessStage) {
        // Branch order matters. An authentication result that arrives after the stage has moved
        // on, and any app usage result, are handled first and return early, so neither advances
        // the branding stage. Every other branch falls through to the runProcess call at the end.
        when {
            event.jobType === ProcessStage.AUTHENTICATION && currentAppState !== ProcessStage.AUTHENTICATION -> {
                Logger.logInfo(
                    LOGGER_TAG,
                    "Block ::: event.jobType == AppConstants.AppState.AUTHENTICATION && currentAppState != AppConstants.AppState.AUTHENTICATION: "
                )
                runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
                // If app usage failed authentication earlier, this late authentication success
                // also restarts app usage after cancelling job 199505.
                if (preferences.isAppUsageServiceAuthFailed) {
                    preferences.isAppUsageServiceAuthFailed = false
                    jobScheduler.cancel(199505)
                    runProcess(ProcessStage.APP_USAGE)
                }
                return
            }

            event.jobType === ProcessStage.APP_USAGE -> {
                Logger.logVerbose(LOGGER_TAG, "AU Process Completed Successfully")
                jobScheduler.cancel(199505)
                handleAppUsageSuccess()
                return
            }

            // Example: a success while in AUTHENTICATION cancels job 199500 and stores REGISTER,
            // so the final runProcess schedules registration.
            currentAppState === ProcessStage.AUTHENTICATION -> {
                jobScheduler.cancel(199500)
                preferences.currentAppState =
                    ProcessStage.REGISTER.value
                Logger.logVerbose(LOGGER_TAG, "Client Authenticate Successfully")
            }

            currentAppState === ProcessStage.REGISTER -> {
                jobScheduler.cancel(199501)
                jobScheduler.cancel(199506)
                Logger.logVerbose(LOGGER_TAG, "Client Registration Successful")
                // a transition waits in the OTT stage for the user's response (reportExecutionResult)
                preferences.currentAppState =
                    (if (preferences.isOTTFlow) ProcessStage.OTT else ProcessStage.DOWNLOADING).value
                // Pending delete reports are sent each time registration succeeds.
                mDeviceEventsReportsHandler.sendPendingDeleteReports()
            }

            // A success event that arrives while the stage is OTT moves the flow on to
            // DOWNLOADING.
            currentAppState === ProcessStage.OTT -> {
                preferences.currentAppState =
                    ProcessStage.DOWNLOADING.value
                Logger.logVerbose(LOGGER_TAG, "MagentaMeNow::Process User response")
            }

            // Matches on either the stored stage or the event type, so a download success still
            // counts after the stage has moved.
            currentAppState === ProcessStage.DOWNLOADING || event.jobType === ProcessStage.DOWNLOADING -> {
                preferences.currentAppState =
                    ProcessStage.INSTALLATION.value
                // Installation goes ahead when content downloaded and either no install failed or
                // seven retries are used up. Example: failedInstall with count 3 goes to REPORTING
                // for another try; with count 7 the counters reset and installation runs.
                if (!preferences.isContentFailedToDownload && (!preferences.failedInstall || preferences.failedInstallRetryCount >= 7)) {
                    preferences.dataSpeedSlow = false
                    preferences.failedInstall = false
                    preferences.failedInstallRetryCount = 0
                    Logger.logVerbose(LOGGER_TAG, "App Download/Install Successful")
                } else {
                    jobScheduler.cancel(199502)
                    jobScheduler.cancel(199506)
                    // Skipping installation sends the run to REPORTING, where the still-set
                    // failure flags make scheduleErrorRetry arm job 199506 again.
                    preferences.currentAppState =
                        ProcessStage.REPORTING.value
                    Logger.logVerbose(LOGGER_TAG, "App Download/Install Failed. Retrying")
                }
            }

            currentAppState === ProcessStage.INSTALLATION -> {
                Logger.logVerbose(
                    LOGGER_TAG,
                    "Bookmark/Wallpaper/Ringtone/Setting Trigger Successfully"
                )
                // saving to prefs
                if (preferences.isMCMBrandingCompleted) {
                    // Both flags are set on the package-replace path and cleared here once an
                    // installation succeeds.
                    preferences.isMCMBrandingCompleted = false
                }
                if (preferences.isIdUpdatedToMcm) {
                    Logger.logVerbose(
                        LOGGER_TAG,
                        "MobileID-" + idPreferences.mobileIDVersion() + " Updated to MCM"
                    )
                    preferences.isIdUpdatedToMcm = false
                }
                jobScheduler.cancel(199502)
                jobScheduler.cancel(199503)
                jobScheduler.cancel(199506)
                preferences.currentAppState = ProcessStage.REPORTING.value
            }

            currentAppState === ProcessStage.REPORTING -> {
                Logger.logVerbose(LOGGER_TAG, "Reporting Successful ")
                jobScheduler.cancel(199504)
                preferences.currentAppState = ProcessStage.NONE.value
                rescheduleRegistrationJob()
                // Reporting ends the cycle. The state is NONE, so the final runProcess below
                // marks the client as no longer running, and app usage is started separately here.
                runProcess(ProcessStage.APP_USAGE)
                // After ten or more layout retries the layout error is dropped, so only content or
                // install failures keep the error retry going.
                if (preferences.layoutSetupIsRetry >= 10) {
                    Logger.logDebug(
                        LOGGER_TAG,
                        "Layout Setup Retry is stopped As MCM tried ${preferences.layoutSetupIsRetry}"
                    )
                    preferences.layoutSetupIsError = false
                }

                // A remaining failure arms the error retry with computeRetryDelay. A clean run
                // ends the OTT flow and, for a revert, writes a fixed carrier id to both carrier
                // fields.
                if (preferences.layoutSetupIsError || preferences.isContentFailedToDownload || preferences.failedInstall
                ) {
                    scheduleErrorRetry()
                    Logger.logVerbose(
                        LOGGER_TAG,
                        "Layout setup or Content Download Failed. retrying"
                    )
                } else {
                    if (preferences.isOTTFlow) {
                        preferences.isOTTFlow = false
                        if (preferences.isDeviceRevert) {
                            Logger.logInfo(
                                LOGGER_TAG,
                                "Resetting the Revert memory to SPRINT carrier"
                            )
                            preferences.isDeviceRevert = false
                            preferences.carrierID = "SPRINT"
                            preferences.previousCarrierID = "SPRINT"
                        }
                    }
                    jobScheduler.cancel(199506)
                }
            }
        }
        Logger.logInfo(
            LOGGER_TAG,
            "NEXT JOB IS: ${ProcessStage.values()[preferences.currentAppState.toInt()]}"
        )
        // With stage NONE this marks the run finished; with any other stage it schedules that
        // stage's job.
        runProcess(ProcessStage.values()[preferences.currentAppState.toInt()])
    }

    /**
     * Handles the Failed Jobs
     *
     * @param event            JobStatusEvent
     * @param currentAppState  AppConstants.AppState
     */
    private fun handleFailedJob(event: JobStatusEvent, currentAppState: ProcessStage) {
        Logger.logError(LOGGER_TAG, "handleJobFailure() for ::$currentAppState")
        // Only a Retrofit HttpException with code 401 is treated specially. Other codes and other
        // errors give up on this run and re-arm the periodic registration and app usage jobs.
        if (event.error is HttpException) {
            when ((event.error as HttpException).code()) {
                401 -> {
                    // A 401 during authentication schedules a new authentication job delayed by
                    // periodicUpdatePollInterval. In any other stage, authentication runs at once
                    // and the stored stage is kept, so its success takes the first branch of
                    // handleSuccessfulJob and reruns that stage.
                    if (currentAppState === ProcessStage.AUTHENTICATION) {
                        Logger.logError(LOGGER_TAG, "Max Retry Exhausted")
                        val info = authenticationJobInfo
                            .setMinimumLatency(preferences.periodicUpdatePollInterval)
                            .setPersisted(true)
                            .build()
                        jobScheduler.schedule(info)
                    } else {
                        Logger.logError(
                            LOGGER_TAG,
                            "Authentication Failed. Executing Authentication Job"
                        )
                        runAuthenticationJob()
                    }
                }
                else -> {
                    Logger.logError(LOGGER_TAG, "Max Retry Exhausted")
                    rescheduleRegistrationJob()
                    scheduleAppUsageJob()
                }
            }
        } else {
            Logger.logError(LOGGER_TAG, "Max Retry Exhausted")
            rescheduleRegistrationJob()
            scheduleAppUsageJob()
        }


    }

    /**
     * Decide which job to execute next
     */
    private fun runProcess(process: ProcessStage) {
        Logger.logInfo(LOGGER_TAG, "runProcess(): $process")

        // Every stage request is gated. Before any trigger, control goes to handlePackageReplaced,
        // which can start setup itself and call back into this method.
        if(!isMcmTriggered()) {
            Logger.logError(LOGGER_TAG, "MCM was never triggered: Skip the device branding")
            handlePackageReplaced(Intent())
        }
        else {
            when (process) {
                ProcessStage.AUTHENTICATION -> runAuthenticationJob()

                ProcessStage.REGISTER -> runRegistrationJob()

                ProcessStage.DOWNLOADING -> runDownloadJob()

                ProcessStage.INSTALLATION -> runInstallationJob()

                ProcessStage.REPORTING -> runReportingJob()

                ProcessStage.APP_USAGE -> runAppUsageJob()

                // NONE ends the run: it records the DB version and clears the running flag read by
                // handleBootComplete and triggerMcmSetup. Other stages, OTT among them, schedule
                // nothing here.
                ProcessStage.NONE -> {
                    Logger.logVerbose(LOGGER_TAG, "Client Process Completed")
                    upgradeDatabaseVersion()
                    preferences.isClientProcessRunning = false
                }

                else -> { /* NOOP */
                }
            }
        }
    }
    /**
     * Launch Remove Apps Activity which removes apps from device
     */
    private fun launchRemoveAppsActivity() {
        val removeAppsActivityIntent = Intent(mContext, MandatoryRemoveAppsActivity::class.java)
        removeAppsActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        removeAppsActivityIntent.action = "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS"
        mContext.startActivity(removeAppsActivityIntent)
    }

    /***
     * Present Completion Screen
     */
    fun showMmntCompletion() {
        preferences.isOTTFlow = false
        preferences.isDeviceRevert = false
        val completionActivity = Intent(mContext, MMNTCompletionActivity::class.java)
        completionActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        mContext.startActivity(completionActivity)
    }


    /**
     * Run the installation Job
     */
    private fun runInstallationJob() {
        Logger.logInfo(LOGGER_TAG, "Inside runInstallationJob")
        jobScheduler.schedule(installJobInfo)
    }

    /**
     * Run the AuthenticationService Job
     */
    private fun runAuthenticationJob() {
        // Skips when job 199500 is pending, so a delayed authentication set by handleFailedJob or
        // scheduleBootBranding is not replaced by an immediate one.
        if (jobScheduler.getPendingJob(199500) == null) {
            Logger.logInfo(LOGGER_TAG, "Inside runAuthenticationJob")
            jobScheduler.schedule(authenticationJobInfo.build())
        } else {
            Logger.logDebug(LOGGER_TAG, "Authentication Job is already scheduled")
        }
    }

    /**
     * Run the RegisterClientService Job
     */
    fun runRegistrationJob() {
        Logger.logInfo(LOGGER_TAG, "Inside runRegistrationJob")
        // Builds from the shared builder, so any latency and persistence set earlier by
        // rescheduleRegistrationJob carry over; no pending check is made here.
        jobScheduler.schedule(registrationJobInfo.build())
    }

    /**
     * Run the DownloadService Job
     */
    fun runDownloadJob() {
        Logger.logInfo(LOGGER_TAG, "Inside runDownloadJob")
        jobScheduler.schedule(downloadJobInfo)
    }

    /**
     * Run the AppUsageService Job
     */
    fun runAppUsageJob(){
        // Three outcomes: enabled and not pending schedules the job, enabled and pending leaves it
        // alone, and disabled cancels job 199505.
        if (jobScheduler.getPendingJob(199505) == null && preferences.isAppUsageServiceEnabled) {
            Logger.logInfo(LOGGER_TAG, "Inside runAppUsageJob")
            jobScheduler.schedule(appUsageJob.build())
            return
        }
        if (preferences.isAppUsageServiceEnabled) {
            Logger.logInfo(LOGGER_TAG, "App Usage Job is already scheduled")
        } else {
            jobScheduler.cancel(199505)
            Logger.logInfo(LOGGER_TAG, "App Usage Job is disabled")
        }
    }

    /**
     * Run the ReportingService Job
     */
    fun runReportingJob() {
        Logger.logInfo(LOGGER_TAG, "Inside runReportingJob")
        // With no context id or no token, reporting is skipped by feeding a synthetic success back
        // through handleJobEvent; it takes the reporting branch only when the stored stage is
        // REPORTING.
        if (preferences.contextId > 0 && mKeyStore.isTokenAvailable()) {
            jobScheduler.schedule(reportingJobInfo)
        } else {
            Logger.logInfo(LOGGER_TAG, "isToSendReport : false")
            handleJobEvent(
                JobStatusEvent(
                    jobType = ProcessStage.REPORTING,
                    jobStatus = ExecutionStatus.EXECUTION_SUCCESSFUL
                )
            )
        }
    }

    /**
     * The default -1 leaves the poll interval unchanged; a positive interval replaces the stored
     * one before scheduling.
     */
    fun rescheduleRegistrationJob(interval: Long = -1) {

        // Set even when nothing gets scheduled below; handleOttResponse clears it.
        preferences.isJobReregistered = true
        // Nothing is scheduled when the poll interval is zero or negative or when job 199501 is
        // already pending.
        if (preferences.periodicUpdatePollInterval > 0 && !isJobPending(199501)) {
            if (interval > 0) {
                preferences.periodicUpdatePollInterval = interval
            }
            // A forced retry, or an interval equal to the current retry delay when no install
            // failed, resets to 604800000 ms (seven days). Since && short-circuits,
            // computeRetryDelay runs here only with failedInstall false, so it doesn't bump the
            // retry count. Example: within a day of the trigger the delay is 600000, so a stored
            // 600000 becomes seven days.
            if (preferences.isForceRetryEnabled
                || (!preferences.failedInstall && preferences.periodicUpdatePollInterval == computeRetryDelay())
            ) {
                preferences.isForceRetryEnabled = false
                preferences.periodicUpdatePollInterval = 604800000L
            }
            // Old jobs are cancelled before the new registration job is scheduled, so the sweep
            // can't remove it.
            cancelStaleJobs()
            val info = registrationJobInfo
                .setMinimumLatency(preferences.periodicUpdatePollInterval)
                .setPersisted(true)
                .build()
            jobScheduler.schedule(info)
            Logger.logInfo(
                LOGGER_TAG,
                "Rescheduling the Registration Job at ${PackageUtils.getCurrentTimestamp()}"
            )
            // toMinutes gives the whole interval in minutes, not the remainder after days; seven
            // days logs as 7 Days and 10080 mins.
            Logger.logInfo(
                LOGGER_TAG,
                "Bye, till the time we meet again after  ${TimeUnit.MILLISECONDS.toDays(
                    preferences.periodicUpdatePollInterval
                )} Days and ${TimeUnit.MILLISECONDS.toMinutes(preferences.periodicUpdatePollInterval)} mins"
            )
        } else {
            Logger.logInfo(LOGGER_TAG, "Job already scheduled for periodic update.")
        }
    }

    /**
     * Stores REPORTING before running, so a synthetic success from runReportingJob takes the
     * reporting branch of handleSuccessfulJob.
     */
    fun startReportingProcess() {
        preferences.currentAppState = ProcessStage.REPORTING.value
        runProcess(ProcessStage.REPORTING)
    }

    private fun handleFirstLaunch(intent: Intent?) {
        Logger.logVerbose(LOGGER_TAG, "App First launch event")
        Logger.logDebug(LOGGER_TAG, "ACTION_PACKAGE_FIRST_LAUNCH Received ${intent?.data}")
        if (intent != null && intent.data != null) {
            Logger.logInfo(LOGGER_TAG, "First launch execute")
            // For a package URI the scheme-specific part is the package name; the controller
            // itself is passed along with it.
            mDeviceEventsReportsHandler.onPackageFirstLaunch(intent.data!!.schemeSpecificPart, this)
        }
    }

    private fun handlePackageRemoved(intent: Intent) {
        val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        // A removal with EXTRA_REPLACING true is part of an update and is ignored.
        if (intent.data != null && !replacing) {
            val removedPkgName = intent.data!!.schemeSpecificPart
            Logger.logVerbose(LOGGER_TAG, "App removed event for $removedPkgName")
            Logger.logDebug(LOGGER_TAG, "PACKAGE_FULLY_REMOVED Received $removedPkgName")
            mDeviceEventsReportsHandler.onPackageRemoved(removedPkgName, this)
        }
    }

    private fun upgradeDatabaseVersion() {
        // Only the version number stored in preferences changes; mainDatabase is not touched here.
        if (preferences.lastDBVersion != 3) {
            Logger.logDebug(
                LOGGER_TAG,
                "MCM DB version is not updated, version in memory: ${preferences.lastDBVersion} and current version: 3"
            )
            preferences.lastDBVersion = 3
            Logger.logDebug(
                LOGGER_TAG,
                "MCM DB version updated, version in memory: ${preferences.lastDBVersion} and current version: 3"
            )
        }
    }

    /**
     * Handle the App Usage Successful Process
     */
    private fun handleAppUsageSuccess() {
        Logger.logInfo(LOGGER_TAG, "App Usage Data Collection and Reporting Successful ")
        // Keeps app usage periodic: each success schedules the next run after
        // appUsageCollectInterval, and a disabled feature cancels job 199505 instead.
        if (preferences.isAppUsageServiceEnabled) {
            scheduleAppUsageJob()
        } else {
            jobScheduler.cancel(199505)
            Logger.logInfo(
                LOGGER_TAG,
                "Rescheduling the App Usage Job is FAILED. App Usage Functionality is Disabled"
            )
            Logger.logInfo(
                LOGGER_TAG,
                "Bye, till the time we meet again after App Usage Functionality is Enabled"
            )
        }
    }

    /**
     * Cancel All the Past Job Requests
     */
    private fun cancelStaleJobs() {
        for (jobInfo in jobScheduler.allPendingJobs) {
            // Job 199505 and jobs whose service class name contains "com.evdaro.ms.smf" survive,
            // so app usage and those jobs outlive a restart of the branding flow.
            if (jobInfo.id != 199505 && !jobInfo.service.className.contains(
                    "com.evdaro.ms.smf"
                )
            ) {
                Logger.logDebug(
                    LOGGER_TAG, "Canceling the scheduled Job Id ${jobInfo.id} Class name ${jobInfo.service.className}"
                )
                jobScheduler.cancel(jobInfo.id)
            } else {
                Logger.logDebug(
                    LOGGER_TAG,
                    "Canceling the scheduled Job Id ${jobInfo.id} Class name ${jobInfo.service.className} skipped"
                )
            }
        }
    }

    /**
     * Schedule App Usage Job
     */
    private fun scheduleAppUsageJob() {
        // A pending app usage job is left as it is; otherwise one is built with
        // appUsageCollectInterval as its minimum latency.
        if (!isJobPending(199505)) {
            jobScheduler.cancel(199505)
            val info = appUsageJob
                .setMinimumLatency(preferences.appUsageCollectInterval)
                .build()
            jobScheduler.schedule(info)
            Logger.logInfo(
                LOGGER_TAG, "Rescheduling the App Usage Job at ${PackageUtils.getCurrentTimestamp()}"
            )
            Logger.logInfo(
                LOGGER_TAG,
                "Bye, till the time we meet again after  ${TimeUnit.MILLISECONDS.toDays(
                    preferences.appUsageCollectInterval
                )} Days and ${TimeUnit.MILLISECONDS.toMinutes(preferences.appUsageCollectInterval)} mins"
            )
        } else {
            Logger.logInfo(LOGGER_TAG, "AU Job already scheduled for periodic update.")
        }
    }


    /**
     * Check whether job is Pending or Not
     *
     * @param jobId id of the Job
     * @return [Boolean]
     */
    private fun isJobPending(jobId: Int): Boolean {
        // Linear scan over this app's pending jobs; an empty list gives false.
        for (jobInfo in jobScheduler.allPendingJobs) {
            if (jobInfo.id == jobId) return true
        }
        return false
    }

    /**
     * Logs All the Pending jobs
     */
    fun logPendingJobs(msg: String = "") {
        for (jobinfo in jobScheduler.allPendingJobs) {
            Logger.logDebug(
                LOGGER_TAG,
                " $msg Pending Job : ${jobinfo.service.className}"
            )
        }
    }


    private fun updateMcmTimestamp(stampUpdateForForcedRebranding: Boolean) {
        // Stamps the current time when never triggered, when a stamp already exists, or when
        // forced. The one case left unstamped: triggered only through isOobiFlowExecuted,
        // timestamp 0, not forced, so the timestamp stays 0.
        if (!isMcmTriggered() || preferences.mcmSetupTrigLastReceivedTimeStamp > 0 || stampUpdateForForcedRebranding) {
            preferences.mcmSetupTrigLastReceivedTimeStamp = System.currentTimeMillis()
            Logger.logInfo(LOGGER_TAG, "MCM Triggered Updated Timestamp ${preferences.mcmSetupTrigLastReceivedTimeStamp}")
        }
    }


    /**
     * Verifies if MCM was ever triggered or not
     *
     */
    fun isMcmTriggered(): Boolean {
        // True when a trigger time was stored or the OOBE flow ran, either one alone being enough.
        return preferences.mcmSetupTrigLastReceivedTimeStamp > 0 || preferences.isOobiFlowExecuted
    }

    /**
     * Schedules the error retry job unless it is already pending.
     */
    private fun scheduleErrorRetry() {
        // An already pending error retry is left in place rather than replaced with a new delay.
        if (!isJobPending(199506)) {
            jobScheduler.schedule(periodicErrorUpdateJob.setMinimumLatency(computeRetryDelay()).build())
        }
    }

    /**
     * computes the retry delay
     */
    private fun computeRetryDelay(): Long {

        // A failed install retries at once and increments the retry count on each call; the
        // downloading branch of handleSuccessfulJob stops that route once the count reaches seven.
        if(preferences.failedInstall){
            preferences.failedInstallRetryCount++
            Logger.logInfo(LOGGER_TAG, "Content failed to install retrying Immediately. Retry Count: ${preferences.failedInstallRetryCount}")
            return 0
        }
        // Example: three days after the trigger, diff is 3 and the first 24 hours are past, so the
        // delay is 3 times ONE_HOUR_MILLIS. Ten days clamps diff to 7. Within the first 24 hours
        // the delay stays 600000 ms.
        val tenMinutesLong = 600000L
        val oneHourLong = AppConfig.ONE_HOUR_MILLIS
        var delay = tenMinutesLong
        val currentTimeStamp = System.currentTimeMillis()
        // The calendar adds 24 hours to the trigger time to mark the end of the first day; a
        // stored time of 0 gives a huge day count, which the clamp cuts to 7.
        val mcmTriggerTime = Calendar.getInstance()
        mcmTriggerTime.timeInMillis = preferences.mcmSetupTrigLastReceivedTimeStamp
        mcmTriggerTime.add(Calendar.HOUR_OF_DAY, 24)
        var diff = TimeUnit.MILLISECONDS.toDays(currentTimeStamp - preferences.mcmSetupTrigLastReceivedTimeStamp)
        if (diff > 7) {
            Logger.logDebug(LOGGER_TAG, "Content error is on day 7")
            diff = 7
        }
        if (currentTimeStamp > mcmTriggerTime.timeInMillis) {
            //incrementing the retry period to the day number
            delay = diff * oneHourLong
            Logger.logDebug(LOGGER_TAG, "Content error has crossed 1 day limit incrementing the time to 1 hour")
        }
        return delay
    }

    private fun resetBrandingState() {
        if (preferences.isMCMBrandingCompleted) {
            preferences.isMCMBrandingCompleted = false
        }
        if (preferences.isIdUpdatedToMcm) {
            Logger.logVerbose(LOGGER_TAG, "MobileID-" + idPreferences.mobileIDVersion() + " Updated to MCM")
            preferences.isIdUpdatedToMcm = false
        }
        jobScheduler.cancel(199502)
        jobScheduler.cancel(199503)
        preferences.currentAppState = ProcessStage.REPORTING.value
    }



    private fun onBrandingError(isBrandingFailing: Boolean, e: Exception? = null) {
            showMmntCompletion()
    }

    fun notifyOtt(success: Boolean) {
        // The result goes out as an activity intent addressed to one fixed package, with a boolean
        // extra for success.
        val intent =
            Intent("com.evdaro.ms.tw.action.LAUNCH_TRANSITION_RESULT")
        intent.setPackage("com.evdaro.ms.tw")
        intent.putExtra("twz_is_transition_complete", success)
        // NEW_TASK lets the activity start from a context that is not an activity; the resolve
        // check below avoids starting an intent nothing handles.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        //Check if TW exists
        if (intent.resolveActivityInfo(mContext.packageManager, 0) != null) {
            mContext.startActivity(intent)
        } else {
            Logger.logVerbose(LOGGER_TAG, "Unable to find TW activity")
        }
        Logger.logVerbose(LOGGER_TAG, "Notification Sent to OTT. Process Successful?:$success")
    }

    /**
     * Schedule SOC Check Job
     */
    fun scheduleSocCheck() {
        val serviceComponent = ComponentName(mContext, PsiSocService::class.java)

        // Fixed id 199408, persisted, with zero backoff; the job is built here on each call.
        val builder = JobInfo.Builder(199408, serviceComponent)

        builder.setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED or JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(0, JobInfo.BACKOFF_POLICY_LINEAR)

        // A pending SOC check is not replaced.
        if (jobScheduler.getPendingJob(199408) == null) {
            Logger.logVerbose(LOGGER_TAG, "Soc Check is Triggered")
            jobScheduler.schedule(builder.build())
        } else {
            Logger.logVerbose(LOGGER_TAG, "Soc Check is already scheduled")
        }
        // simSocTriggered is cleared whether or not a job was scheduled.
        preferences.simSocTriggered = false
    }

    /**
     * Schedule SIM broadcast Job
     */
    fun scheduleSimBroadcast() {
        val serviceComponent = ComponentName(mContext, SimBroadcastService::class.java)

        val builder = JobInfo.Builder(199407, serviceComponent)

        builder.setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED or JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)

        // Skips when the SIM broadcast job 199407 or the SOC check 199408 is already pending; the
        // retry counter resets only when a job is newly scheduled.
        if (jobScheduler.getPendingJob(199407) == null && jobScheduler.getPendingJob(
                199408
            ) == null
        ) {
            preferences.simBroadcastRetry = 0
            Logger.logInfo(LOGGER_TAG, "Triggering SimBroadcastService")
            jobScheduler.schedule(builder.build())
        } else {
            Logger.logDebug(LOGGER_TAG, "SimBroadcastService is already scheduled")
        }
    }


    private fun scheduleBootBranding(){
        Logger.logVerbose(LOGGER_TAG,"Scheduled to brand device after ${TimeUnit.MILLISECONDS.toMinutes(
            mFirebaseComponents.remoteConfig.getLong("bootBrandTriggerInterval"))} mins")
        // The stage is set to AUTHENTICATION first so the delayed job's success takes the
        // authentication branch. The remote-config long is used as milliseconds, and the latency
        // stays on the shared builder for later runAuthenticationJob builds.
        preferences.currentAppState = ProcessStage.AUTHENTICATION.value
        val info = authenticationJobInfo
            .setMinimumLatency(mFirebaseComponents.remoteConfig.getLong("bootBrandTriggerInterval"))
            .setPersisted(true)
            .build()
        jobScheduler.schedule(info)
    }

    private fun isEligibleCarrier(): Boolean{
        // Exact, case-sensitive match against four fixed carrier ids; any other value, null
        // included, returns false.
        if(preferences.carrierCheckID == "TMOBILE"  ||
            preferences.carrierCheckID == "TMOBILEXP" ||
            preferences.carrierCheckID == "newassurance" ||
            preferences.carrierCheckID == "METRO"
        ) {
            return true
        }
        return false
    }


    fun handleOttTransition() {

    }

    companion object {
        private val LOGGER_TAG = "AppController"
    }


}
