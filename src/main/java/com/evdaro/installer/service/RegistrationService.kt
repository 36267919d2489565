/*
 * Registers the device with a backend once it is provisioned, then loads the response into the
 * local database and preferences. onStartJob checks provisioning and may refresh remote config
 * through checkProvisioning. requestRegistration then builds the request body, sends it, and
 * passes the Payload to completeRegistration. completeRegistration first runs the database wipes
 * (clearForModel, clearOnMcm, handleCarrierChange), then saves content, triggers, bookmarks,
 * layout and app-tray items, and applies app-usage and device settings. State is shared through
 * the inherited preferences. Every failure goes through handleError, and success ends with
 * reportSuccess and resetRetryAndFinish.
 */
package com.evdaro.installer.service

import android.app.job.JobParameters
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.database.ActivationDao
import com.evdaro.installer.database.AppTrayItemDao
import com.evdaro.installer.database.BookmarkDao
import com.evdaro.installer.database.ContentDao
import com.evdaro.installer.database.FolderDao
import com.evdaro.installer.database.LayoutImporter
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.DeviceProvisioner
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.api.Payload
import com.evdaro.w.installer.model.api.RegistrationBody
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.ui.viewiterface.IRegisterCompletion
import com.evdaro.installer.usecase.AppUsageRequestSync
import com.evdaro.installer.usecase.RegistrationRequestBuilder
import com.evdaro.installer.usecase.RegistrationUseCase
import io.reactivex.Single
import io.reactivex.SingleSource
import javax.inject.Inject
import retrofit2.HttpException

/**
 * The lateinit fields must be injected before onStartJob runs, since reading an unset lateinit
 * property throws UninitializedPropertyAccessException.
 */
class RegistrationService : BaseService() {
    @Inject lateinit var contentDao: ContentDao

    @Inject lateinit var activationDao: ActivationDao

    @Inject lateinit var bookmarkDao: BookmarkDao

    @Inject lateinit var layoutDao: LayoutImporter

    @Inject lateinit var foldersDao: FolderDao

    @Inject lateinit var appUsageData: AppUsageRequestSync

    @Inject lateinit var appTrayDao: AppTrayItemDao

    @Inject lateinit var getRegistrationInfo: RegistrationRequestBuilder

    @Inject lateinit var registerDevice: RegistrationUseCase

    @Inject lateinit var context: Context

    @Inject lateinit var statusDao: StatusDao

    @Inject lateinit var mSmfProperties: DeviceProvisioner

    lateinit var mOriginalResponse: Payload

    /**
     * Tags this job as the REGISTER stage and sets its log tag before any job callback runs.
     */
    init {
        mAppState = AppConfig.ProcessStage.REGISTER
        mLogTag = "RegistrationService"
    }

    /**
     * Only starts the asynchronous chain and returns the superclass result at once; registration
     * continues in the subscription after this method has returned.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.logInfo(
            "RegistrationService",
            "Register Job Started at " +
                PackageUtils.getCurrentTimestamp() +
                " Retry Count:" +
                preferences.RETRY_COUNT +
                " Max Retry Count:" +
                preferences.maxRetryCount,
        )
        // These flags are set synchronously, before the asynchronous provisioning check begins.
        preferences.isClientProcessRunning = true
        preferences.isBootCompleteOOBEFlowTriggered = false
        // Chain: checkProvisionedAsync, then DefaultTransformer, then checkProvisioning. When
        // checkProvisioning fetches remote config, the Boolean that reaches the subscriber is the
        // result of that fetch, not the original provisioning answer.
        addDisposable(
        mSmfProperties.checkProvisionedAsync()
            .compose<Boolean>(DefaultTransformer<Boolean>())
            .flatMap(
                object : io.reactivex.functions.Function<Boolean, SingleSource<Boolean>> {
                    override fun apply(isProvisioned: Boolean): SingleSource<Boolean> {
                        return checkProvisioning(isProvisioned)
                    }
                },
            )
            .subscribe(
                object : io.reactivex.functions.Consumer<Boolean> {
                    override fun accept(isProvisioned: Boolean) {
                        if (isProvisioned) {
                            requestRegistration(params)
                        } else {
                            Logger.logDebug(
                                "RegistrationService",
                                "Device Not provisioned. Client would execute after device Provisioning",
                            )
                            Logger.logVerbose("RegistrationService", "Device Not provisioned.")
                            // An unprovisioned device is handled as a failure, so it follows the
                            // same handleError path as a thrown error.
                            handleError(Exception("Device Not Provisioned"), params)
                        }
                    }
                },
                object : io.reactivex.functions.Consumer<Throwable> {
                    // Receives errors from both the provisioning check and the remote config
                    // fetch.
                    override fun accept(error: Throwable) {
                        handleError(error, params)
                        Logger.logVerbose("RegistrationService", "Device Not provisioned.")
                    }
                },
            ),
        )
        return super.onStartJob(params)
    }

    private fun requestRegistration(params: JobParameters?) {
        // isJobReregistered forces the stored app state back to REGISTER, and is cleared straight
        // afterwards so this happens only once per flag set.
        if (preferences.isJobReregistered) {
            preferences.currentAppState = AppConfig.ProcessStage.REGISTER.value
        }
        preferences.isJobReregistered = false
        preferences.isSimChangeTriggered = false
        addDisposable(
            getRegistrationInfo.createRegistrationBody(preferences.isOTTFlow)
                .flatMap(
                    object : io.reactivex.functions.Function<RegistrationBody, Single<Payload>> {
                        override fun apply(registrationBody: RegistrationBody): Single<Payload>? {
                            if (preferences.isDeviceXPCheckFailed) {
                                return null
                            }
                            Logger.logDebug("RegistrationService", "Register Request Body:" + registrationBody)
                            return registerDevice.register(registrationBody, DefaultTransformer())
                        }
                    },
                )
                .map(
                    object : io.reactivex.functions.Function<Payload, Payload> {
                        override fun apply(payload: Payload): Payload {
                            // Device settings are applied here as soon as the response arrives,
                            // and again in completeRegistration.
                            applyDeviceConfig(payload)
                            return payload
                        }
                    },
                )
                .flatMap(
                    object : io.reactivex.functions.Function<Payload, Single<Payload>> {
                        override fun apply(payload: Payload): Single<Payload> {
                            return Single.just(payload)
                        }
                    },
                )
                .subscribe(
                    object : io.reactivex.functions.Consumer<Payload> {
                        override fun accept(payload: Payload) {
                            completeRegistration(payload, params)
                        }
                    },
                    object : io.reactivex.functions.Consumer<Throwable> {
                        override fun accept(error: Throwable) {
                            // The XP flags are reset on every failure so the next attempt starts
                            // without them.
                            preferences.isDeviceXPCheckFailed = false
                            preferences.isDeviceNotXP = false
                            try {
                                // A non-HTTP error makes this cast throw ClassCastException, and a
                                // missing response or error body makes the !! operators throw.
                                // Either way the exception is caught and only logged, and
                                // handleError below still runs.
                                val httpException = error as HttpException
                                val gson = Gson()
                                val responseType = object : TypeToken<ErrorResponse>() {}.type
                                val errorResponse =
                                    gson.fromJson<ErrorResponse>(
                                        httpException.response()!!.errorBody()!!.string(),
                                        responseType,
                                    )
                                Logger.logError(
                                    "RegistrationService",
                                    httpException.response()!!.errorBody().toString(),
                                )

                                // Example: with errorCode 4002 and RETRY_COUNT 3, the count jumps
                                // to 8. A count already at 5 or more, or any other error code,
                                // leaves the count unchanged.
                                if (
                                    errorResponse.errorCode == 4002L &&
                                        preferences.RETRY_COUNT < 5
                                ) {
                                    preferences.RETRY_COUNT = 8
                                }
                            } catch (e: Exception) {
                                Logger.logDebug(
                                    "RegistrationService",
                                    e.message.toString(),
                                )
                            }
                            handleError(error, params)
                        }
                    },
                ),
        )
    }

    /**
     * The order matters. The database wipes run before any new rows are saved, so the data written
     * here survives a wipe triggered by this same registration.
     */
    private fun completeRegistration(payload: Payload, params: JobParameters?) {
        Logger.logDebug("RegistrationService", payload.toString())

        clearForModel()
        clearOnMcm()

        preferences.latestUpdateCycleTimeStamp = System.currentTimeMillis()

        // Writes the payload's text form to a file named PackageName.json through PackageUtils.
        PackageUtils.saveReportText(
            payload.toString(),
            "PackageName.json",
            context,
        )
        val deviceContextId = payload.device?.deviceContextId
        // Must run before contextId is overwritten below, because handleCarrierChange compares the
        // stored id with the new one.
        handleCarrierChange(deviceContextId)
        // After the check, the current carrier becomes the previous carrier for the next
        // registration.
        preferences.previousCarrierID = preferences.carrierID
        // Throws NullPointerException when the payload has no device or no deviceContextId; by
        // then handleCarrierChange has already run.
        preferences.contextId = deviceContextId!!
        // In the OTT flow every table handled by these DAOs is emptied, so the saved data replaces
        // the old rather than merging with it.
        if (preferences.isOTTFlow) {
            layoutDao.clearLayouts()
            foldersDao.deleteAllApplications()
            appTrayDao.deleteAllAppTrayItems()
            bookmarkDao.deleteAllBookmarks()
            activationDao.deleteAllActivations()
        }
        applyAppUsageConfig(payload)
        // pack, triggerConfig and bookmarks must be non-null or !! throws. Empty trigger and
        // bookmark lists are skipped instead of saved.
        contentDao.savePackContents(payload.pack!!, preferences.isOTTFlow)
        val triggers = payload.triggerConfig!!
        if (!triggers.isEmpty()) {
            activationDao.saveActivations(payload.triggerConfig)
        }
        val bookmarks = payload.bookmarks!!
        if (!bookmarks.isEmpty()) {
            bookmarkDao.saveBookmarks(payload.bookmarks)
        }

        // The layout is optional. Folders are imported through foldersDao, and app-tray items are
        // built only when an appstrayLayout is present; its folder must then be non-null.
        val layout = payload.layout
        if (layout != null) {
            layoutDao.importLayout(layout, foldersDao)
            val appstrayLayout = layout.appstrayLayout
            if (appstrayLayout != null) {
                appTrayDao.buildAppTrayItems(appstrayLayout.folder!!)
            }
        }
        // Repeats applyAppUsageConfig. The interval is already clamped, so the clamp changes
        // nothing here, but syncAppUsage is called again when featureEnable is true.
        if (payload.appUsageConfig != null) {
            Logger.logInfo(
                "RegistrationService",
                "App Usage Interval from Registration response is " +
                    payload.appUsageConfig?.collectInterval +
                    " days. Will be reset to 1 or 7 if it is Out of bound",
            )
            if (payload.appUsageConfig!!.collectInterval > 7) {
                payload.appUsageConfig!!.collectInterval = 7
            } else if (payload.appUsageConfig!!.collectInterval < 1) {
                payload.appUsageConfig!!.collectInterval = 1
            }
            preferences.isAppUsageServiceEnabled = payload.appUsageConfig!!.featureEnable
            preferences.appUsageCollectInterval = payload.appUsageConfig!!.collectInterval *
                    PackageUtils.getUnitMillis("D")
            if (payload.appUsageConfig!!.featureEnable) {
                appUsageData.syncAppUsage(payload.appUsageConfig!!.appUsageRequestInfo)
            }
        }
        applyDeviceConfig(payload)
        // The deleted-app filter is always replaced, either with the new list or with an empty
        // set, so an older filter never stays behind.
        if (!payload.appDeletedReportingPackageList.isNullOrEmpty()) {
            preferences.listDeletedAppFilter = payload.appDeletedReportingPackageList
        } else {
            preferences.listDeletedAppFilter = emptySet()
        }
        Logger.logInfo(
            "RegistrationService",
            " RegistrationService Process complete.",
        )
        // The success report and the OTT completion event go out before the retry state is reset
        // and the job finishes.
        reportSuccess(AppConfig.ProcessStage.REGISTER)
        eventBus.postOttEvent(IRegisterCompletion(true))
        super.resetRetryAndFinish(params)
    }

    /**
     * isClearMemoryEnabled is a one-shot flag: it is cleared before the wipe. Marking the Oobi
     * flow as not executed lets later checks that depend on it run again.
     */
    private fun clearOnMcm() {
        if (preferences.isClearMemoryEnabled) {
            preferences.isClearMemoryEnabled = false
            Logger.logVerbose(
                "RegistrationService",
                "MCM received to clear memory and brand the device",
            )
            appController.mainDatabase.clearAllTables()
            preferences.isOobiFlowExecuted = false
        }
    }

    /**
     * Without usage-stats permission, every content whose installContentState is in supportedCodes
     * is marked used, whatever its type. With permission, only installed APPLICATION contents in a
     * supported state are queried, and each one's isAppUsed is set from getUsedPackages.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun updateAppUsedStatus(
        contents: List<Content>,
    ): Single<List<Content>> {
        val pkgMap = LinkedHashMap<String, Long?>()
        // associateBy keeps the last content for a duplicate id. When contents share an id, the
        // returned list holds only one of them.
        val contentMap = contents.associateBy { it.id }
        if (!mSmfProperties.hasUsageStatsPermission()) {
            for (content in contents) {
                if (AppConfig.supportedCodes.contains(content.installContentState)) {
                    content.isAppUsed = true
                }
            }
            return Single.just(contents)
        }

        contents.forEach {
            if (it.type == Content.ContentType.APPLICATION) {
                val pkgName = it._package!!
                if (
                    PackageUtils.isPackageInstalled(context, pkgName) &&
                        AppConfig.supportedCodes.contains(it.installContentState)
                ) {
                    // When two contents share a package name, the later id overwrites the earlier
                    // one in this map.
                    pkgMap[pkgName] = it.id
                }
            }
        }

        if (!pkgMap.isEmpty()) {
            val packages = ArrayList(pkgMap.keys)
            val usedPackages = mSmfProperties.getUsedPackages(packages)
            for (packageItem in usedPackages.entries) {
                // This lookup relies on getUsedPackages returning only keys from the list passed
                // to it; an unknown package gives a null content and !! throws.
                val content = contentMap[pkgMap[packageItem.key]]
                content!!.isAppUsed = packageItem.value
            }
        }

        return Single.just(ArrayList(contentMap.values))
    }

    /**
     * Logs, then delegates all error handling to BaseService.
     */
    override fun handleError(error: Throwable, params: JobParameters?) {
        Logger.logVerbose("RegistrationService", "Registration Error")
        super.handleError(error, params)
    }

    /**
     * Each setting is written only when present, so a missing field keeps the earlier preference
     * value. App-tray support is only ever turned off here, and only on devices whose manufacturer
     * is "LGE" when the config reports the tray as unavailable.
     */
    private fun applyDeviceConfig(payload: Payload) {
        val deviceConfig = payload.deviceConfig
        if (deviceConfig != null) {
            if (
                !deviceConfig.isAppTryAvailable &&
                    Build.MANUFACTURER == "LGE"
            ) {
                preferences.isAppTraySupported = false
            }
            if (deviceConfig.clientMaxRetryCount != null) {
                preferences.maxRetryCount = deviceConfig.clientMaxRetryCount!!
            }
            if (deviceConfig.clientMinRetryInterval != null) {
                preferences.minRetryInterval = deviceConfig.clientMinRetryInterval!!.toLong()
            }
            if (deviceConfig.clientPeriodicUpdatePollInterval != null) {
                // The poll interval in milliseconds is value times the millis for its unit.
                // Example: value 2 with unit "D" gives 2 * getUnitMillis("D").
                preferences.periodicUpdatePollInterval = deviceConfig.clientPeriodicUpdatePollInterval!!
                        .value!! * PackageUtils.getUnitMillis(
                            deviceConfig.clientPeriodicUpdatePollInterval!!.unit!!,
                        )
            }

            if (deviceConfig.smfTimeout != null) {
                preferences.smfTimeout = deviceConfig.smfTimeout!!.toLong()
            }
        }
    }

    private fun applyAppUsageConfig(payload: Payload) {
        if (payload.appUsageConfig != null) {
            Logger.logInfo(
                "RegistrationService",
                "App Usage Interval from Registration response is " +
                    payload.appUsageConfig?.collectInterval +
                    " days. Will be reset to 1 or 7 if it is Out of bound",
            )
            // Example: an interval of 10 becomes 7, 0 becomes 1, and 3 stays 3. The stored
            // interval is then days * getUnitMillis("D").
            if (payload.appUsageConfig!!.collectInterval > 7) {
                payload.appUsageConfig!!.collectInterval = 7
            } else if (payload.appUsageConfig!!.collectInterval < 1) {
                payload.appUsageConfig!!.collectInterval = 1
            }
            preferences.isAppUsageServiceEnabled = payload.appUsageConfig!!.featureEnable
            preferences.appUsageCollectInterval = payload.appUsageConfig!!.collectInterval *
                    PackageUtils.getUnitMillis("D")
            if (payload.appUsageConfig!!.featureEnable) {
                appUsageData.syncAppUsage(payload.appUsageConfig!!.appUsageRequestInfo)
            }
        }
    }

    /**
     * Logs the stop and leaves the returned decision to BaseService.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.logError("MCM", "RegistrationService::onStopJob()")
        return super.onStopJob(params)
    }

    /**
     * Remote config is fetched only for a provisioned device whose Oobi flow has not run and which
     * has Play Services. In every other case the input value passes through unchanged.
     */
    private fun checkProvisioning(isProvisioned: Boolean): Single<Boolean> {
        if (isProvisioned && !preferences.isOobiFlowExecuted) {
            if (PackageUtils.isPlayServicesAvailable(context)) {
                Logger.logInfo("RegistrationService", "Getting Updated device model list")
                return appController.mFirebaseComponents.fetchConfigAsync()
            }
        }
        return Single.just(isProvisioned)
    }

    /**
     * The whole database is wiped when this device's model is in the remote modification list, but
     * only while the Oobi flow has not run yet.
     */
    private fun clearForModel() {
        if (!preferences.isOobiFlowExecuted) {
            if (PackageUtils.isDeviceModelListed(appController.mFirebaseComponents.modelModificationList)) {
                Logger.logInfo(
                    "RegistrationService",
                    "Database cleared as Model name is on Config List.",
                )
                appController.mainDatabase.clearAllTables()
            }
        }
    }

    /**
     * Acts only when a context id was stored earlier (greater than 0) and the new id is null or
     * different. The carrier must then be "BOOST" or "BOOSTNEW", or, before the Oobi flow has run,
     * appear in the remote carrier list.
     */
    private fun handleCarrierChange(contextId: Long?) {
        Logger.logDebug(
            "RegistrationService",
            "Current Carrier : " +
                preferences.carrierID +
                " and Previous Carrier : " +
                preferences.previousCarrierID +
                " ",
        )
        if (preferences.contextId > 0) {
            val mPrevContextId = preferences.contextId
            if (contextId == null || !mPrevContextId.equals(contextId)) {
                if (
                    preferences.carrierID.equals("BOOSTNEW") ||
                        preferences.carrierID.equals("BOOST") ||
                        (!preferences.isOobiFlowExecuted &&
                            appController.mFirebaseComponents.carrierList.values.contains(preferences.carrierID))
                ) {
                    // Example: the stored context is 100 and the new one is 200 on "BOOST". If
                    // previousCarrierID is also "BOOST", nothing is wiped. If it is something
                    // else, the ids are recorded and the database is cleared.
                    if (
                        !preferences.previousCarrierID.isNullOrBlank() &&
                            preferences.previousCarrierID.equals(
                                preferences.carrierID,
                            )
                    ) {
                        Logger.logInfo(
                            "RegistrationService",
                            "MCM confirmed SIM has changed but Carrier is same ignoring the rebranding",
                        )
                        return
                    } else {
                        Logger.logVerbose(
                            "RegistrationService",
                            "MCM confirmed SIM/CARRIER has changed re-branding the device with new SIM/CARRIER",
                        )
                    }
                    preferences.previousContextID = preferences.contextId
                    preferences.previousCarrierID = preferences.carrierID
                    appController.mainDatabase.clearAllTables()
                    preferences.isOobiFlowExecuted = false
                }
            }
        }
    }

    /**
     * Gson parses the HTTP error body into this class; only errorCode is read.
     */
    data class ErrorResponse(
        val errorCode: Long,
        val errorDescription: String,
        val errorLabel: String,
    )
}
