/*
 * Starts stored activations by launching another app's activity, service or receiver once each
 * activation's delay has passed, and reports every outcome on the event bus. execute loads the
 * activations and drops those already done at their version, or marks all of them done once MCM
 * branding is complete. It then waits per activation, checks that the target component exists,
 * fires it and saves a completed status. The kicks run concurrently, so execute blocks its caller
 * until the longest delay has passed. It then deletes stale rows, posts summary reports on a short
 * timer and tells the app controller that the installation stage succeeded.
 */
package com.evdaro.installer.usecase

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.evdaro.w.installer.IDToMCM
import com.evdaro.w.installer.KickError
import com.evdaro.w.installer.KickSuccess
import com.evdaro.w.installer.LayoutInstallError
import com.evdaro.installer.config.AppConfig
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.database.ActivationDao
import com.evdaro.installer.database.StatusDao
import com.evdaro.w.installer.model.MobileIDPreferences
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.Activation
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ExecutionStatus
import com.evdaro.w.installer.scheduling.JobStatusEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.logging.PackageUtils
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject

private const val KICK_TAG = "KickContent"

class KickActivationUseCase @Inject constructor(private val activationDao: ActivationDao,
                                                private val statusDao: StatusDao,
                                                private val context: Context,
                                                private val eventBus: EventBus,
                                                private val preferences: Preferences,
                                                private var idPreferences: MobileIDPreferences,
                                                private val appController: AppController
                                    ) {

    private var triggerError = ""
    /**
     * Fixed id shared by all three content reports posted after completion.
     */
    private val reportContentId: Long = 1005

    /**
     * Blocking call that returns only after every activation's timer and kick have finished. For
     * example, delays of 0, 5 and 30 minutes hold the caller for about 30 minutes. The summary
     * reports run later on their own timer.
     */
    fun execute(postUpdateTransformer: Transformer<List<Activation>>) {
        Logger.logInfo(KICK_TAG,"Triggering the Application ")

        // The identity mapper turns the loaded list into one Flowable item per activation, so each
        // activation gets its own filter pass and timer.
        activationDao.getActivations()
            .compose(postUpdateTransformer)
            .flattenAsFlowable(ActivationListMapper)
            // Once MCM branding is done, kicks are only marked as completed
            .filter { activation -> if (preferences.isMCMBrandingCompleted) {
                // Saving a completed status makes shouldTrigger skip this kick at this version on
                // later runs. Returning false drops it from this run.
                statusDao.saveStatus(Status(activation.kickId,
                    activation.type.value,
                    activation.kickVersion,
                    Status.StatusType.KICK,
                    activation.packageName,
                    activation.trigger,
                    true))
                false
            } else {
                shouldTrigger(activation)
            }
            }
            .flatMapCompletable { activation ->
                Logger.logDebug(KICK_TAG, "Trigger Scheduling for ${activation.packageName} after: ${activation.delay}")
                // flatMapCompletable subscribes to every activation's timer at once, so the delays
                // overlap instead of adding up. Observable.timer fires on RxJava's computation
                // scheduler, so prepareTrigger can be entered from several threads.
                Observable.timer(activation.delay, TimeUnit.MINUTES)
                    .filter { prepareTrigger(activation) }
                    .flatMapCompletable {
                        // Any exception thrown by kickActivation, such as a failed start call,
                        // skips its status save, so the kick stays eligible for the next run.
                        Completable.fromAction { kickActivation(activation, eventBus) }
                    }
                    .onErrorComplete { throwable ->
                        eventBus.postEvent(ReportEvent(error = KickError(throwable.message ?: throwable.toString()),
                            type = Report.ReportType.KICK,
                            packageName = activation.packageName,
                            id = activation.kickId,
                            version = activation.kickVersion
                        ))
                        // Returning true swallows the error after reporting it, so one failed kick
                        // neither cancels the others nor skips the completion steps.
                        true
                    }
            }
            .doOnComplete {
                // Runs only after all kicks have finished, so no row is deleted while its timer is
                // still pending.
                removeStaleEntries()
                Logger.logInfo(KICK_TAG,"Install Process complete")
                // Wait longer after a successful layout setup retry
                var complitiontime: Long = 2
                // Worked case: no layout error with 2 retries gives 10 seconds. An error, or zero
                // retries, keeps the wait at 2 seconds.
                if (!preferences.layoutSetupIsError && preferences.layoutSetupIsRetry > 0){
                    complitiontime = 10
                }
                // A layout failure is reported only while the retry count is 0 or 1. For example,
                // an error with 2 retries posts nothing.
                if (preferences.layoutSetupIsError && preferences.layoutSetupIsRetry <= 1) {
                    eventBus.postEvent(ReportEvent(error = LayoutInstallError("Launcher Facade was not working"),
                        type = Report.ReportType.LAYOUT,
                        id = 1002
                    ))
                }
                // blockingAwait does not wait for this subscription, so these reports and the job
                // event fire after execute has returned.
                Observable.timer(complitiontime, TimeUnit.SECONDS).subscribe() {
                    if (preferences.isIdUpdatedToMcm){
                        // Posted on every run while the flag stays set and a version is stored;
                        // nothing here clears the flag.
                        if (!idPreferences.mobileIDVersion().isNullOrBlank()){
                            val report = ReportEvent(error = IDToMCM("MobileID-${idPreferences.mobileIDVersion()} Updated to MCM"), type = Report.ReportType.CONTENT, packageName = context.packageName, id = reportContentId, version = 2130600030L)
                            eventBus.postEvent(report)
                        }
                    }

                    if (preferences.reportMcmComplition){
                        // The flag is cleared before the check, so the completion report is
                        // attempted at most once per setting of the flag, even when content
                        // statuses remain and nothing is posted.
                        preferences.reportMcmComplition = false
                        if (statusDao.getContentStatuses().isEmpty()){
                            val report = ReportEvent(error = IDToMCM("MCM completed Processing Content"), type = Report.ReportType.CONTENT, id = reportContentId, version = 2130600030L)
                            eventBus.postEvent(report)
                        }
                    }

                    // Any positive previous id triggers this report, and resetting it to 0
                    // afterwards makes the report one-shot.
                    if (preferences.previousContextID > 0){
                        val report = ReportEvent(error = IDToMCM("Device Rebranded from ${preferences.previousContextID} to new ID: ${preferences.contextId}"), type = Report.ReportType.CONTENT, packageName = context.packageName, id = reportContentId, version = 2130600030L)
                        eventBus.postEvent(report)
                        preferences.previousContextID = 0
                    }
                    // Marks the installation stage successful whatever the individual kicks did,
                    // after the reports above have been posted.
                    appController.handleJobEvent(JobStatusEvent(AppConfig.ProcessStage.INSTALLATION, ExecutionStatus.EXECUTION_SUCCESSFUL))
                }
            }
            .blockingAwait()
    }

    /**
     * Decides from the saved status. A newer kickVersion keeps the activation's own isToTrigger.
     * The same or an older version runs again only if the stored status is not completed, and a
     * missing status keeps the flag. Example: stored version 3 completed with activation version 3
     * gives false, while activation version 4 gives whatever the row holds.
     */
    private fun shouldTrigger(activation: Activation): Boolean {
        statusDao.getStatusById(activation.kickId)?.let { status ->
            if (status.version < activation.kickVersion) {
                Logger.logInfo(KICK_TAG,"Updated Trigger : $activation\t isToTrigger: ${activation.isToTrigger}")
            } else {
                activation.isToTrigger = !status.isCompleted
                Logger.logInfo(KICK_TAG,"No Update Trigger : $activation\t isToTrigger: ${activation.isToTrigger}")
            }
        } ?: Logger.logInfo(KICK_TAG,"Trigger : $activation\t isToTrigger: ${activation.isToTrigger}")
        return activation.isToTrigger
    }

    /**
     * Runs on the timer thread just before the kick. On a failed check it clears isToTrigger and
     * posts a KickError, so the following filter drops the kick.
     */
    @Synchronized
    private fun prepareTrigger(activation: Activation): Boolean {
        if (!isTriggerValid(activation)) {
            activation.isToTrigger = false
            Logger.logInfo(KICK_TAG,"Trigger : $activation\t Trigger Failed : $triggerError")
            eventBus.postEvent(ReportEvent(error = KickError("Trigger Failed : $triggerError"),
                type = Report.ReportType.KICK,
                packageName = activation.packageName,
                id = activation.kickId,
                version = activation.kickVersion
            ))
        }
        // When the check passes, this returns the flag that shouldTrigger already approved.
        return activation.isToTrigger
    }

    /**
     * Deletes each activation returned for the stored update-cycle timestamp, together with its
     * status row keyed by kickId.
     */
    private fun removeStaleEntries() {
        activationDao.getActivationsSince(preferences.latestUpdateCycleTimeStamp)
            .forEach {
                Logger.logDebug(KICK_TAG,"Trigger Deleted From Payload DB $it")
                activationDao.deleteActivation(it)
                statusDao.deleteStatus(it.kickId)
            }
    }

    /**
     * Builds an explicit intent for activation.trigger inside activation.packageName and starts it
     * according to the type. The eventBus parameter shadows the field of the same name.
     */
    private fun kickActivation(activation: Activation, eventBus: EventBus) {
        Logger.logDebug(KICK_TAG,"Kicking $activation: ${Calendar.getInstance().timeInMillis}")
        val intent = Intent()
        if (!activation.extra.isNullOrBlank()) {
            if (!activation.extra.isNullOrEmpty()) {
                // Optional payload that the target component reads under the key extra_data.
                intent.putExtra("extra_data", activation.extra)
            }
        }
        intent.component = ComponentName(activation.packageName, activation.trigger)

        when (activation.type) {
            Activation.ActivationType.ACTIVITY -> {
                // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
                // clears any activities above an existing instance of the target.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                eventBus.postEvent(ReportEvent(error = KickSuccess("Package Triggered"),
                    type = Report.ReportType.KICK,
                    packageName = activation.packageName,
                    id = activation.kickId,
                    version = activation.kickVersion
                ))
            }
            Activation.ActivationType.SERVICE -> {
                // From Android O, background service starts are restricted, so the foreground
                // variant is used and the target must then call startForeground in time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                eventBus.postEvent(ReportEvent(error = KickSuccess("Package Triggered"),
                    type = Report.ReportType.KICK,
                    packageName = activation.packageName,
                    id = activation.kickId,
                    version = activation.kickVersion
                ))
            }
            Activation.ActivationType.BROADCAST -> {
                // Lets receivers in packages that are in the stopped state still receive the
                // broadcast.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                context.sendBroadcast(intent)
                eventBus.postEvent(ReportEvent(error = KickSuccess("Package Triggered"),
                    type = Report.ReportType.KICK,
                    packageName = activation.packageName,
                    id = activation.kickId,
                    version = activation.kickVersion
                ))
            }
            else -> {
                // Unknown types are reported as errors but still reach the completed status below,
                // so they are not retried at this version.
                Logger.logDebug(KICK_TAG,"Unhandled type.")
                eventBus.postEvent(ReportEvent(error = KickError("Trigger type is invalid : ${activation.packageName}"),
                    type = Report.ReportType.KICK,
                    packageName = activation.packageName,
                    id = activation.kickId,
                    version = activation.kickVersion
                ))
            }
        }

        // Marking the kick completed makes shouldTrigger return false for it until a higher
        // kickVersion arrives.
        statusDao.saveStatus(Status(activation.kickId,
            activation.type.value,
            activation.kickVersion,
            Status.StatusType.KICK,
            activation.packageName,
            activation.trigger,
            true))
    }

    /**
     * True only when the package is installed and declares the named component for its type; any
     * other type stays false. A missing package also saves a completed status with the reason
     * appended to the type, so later runs skip it at this version.
     */
    private fun isTriggerValid(activation: Activation): Boolean {
        val isInstalled = PackageUtils.isPackageInstalled(context, activation.packageName)
        var isTriggerSupported = false
        if (isInstalled){
            when (activation.type){
                Activation.ActivationType.ACTIVITY -> {
                    isTriggerSupported = PackageUtils.hasActivity(context, activation.packageName, activation.trigger)
                }
                Activation.ActivationType.BROADCAST -> {
                    isTriggerSupported = PackageUtils.hasReceiver(context, activation.packageName, activation.trigger)
                }
                Activation.ActivationType.SERVICE -> {
                    isTriggerSupported = PackageUtils.hasService(context, activation.packageName, activation.trigger)
                }
                else -> {}
            }
            if (!isTriggerSupported){
                triggerError = "Invalid Trigger Class ${activation.trigger}"
            }
        }else{
            triggerError = "Package Not Installed : ${activation.packageName}"
            statusDao.saveStatus(Status(activation.kickId,
                "${activation.type.value} + $triggerError",
                activation.kickVersion,
                Status.StatusType.KICK,
                activation.packageName,
                activation.trigger,
                true))
        }
        return isTriggerSupported
    }

}
