/*
 * Answers device and carrier questions. It resolves a carrier id from the SIM's GID1 using the
 * remote carrier list, a static table and the telecom service. It also reads the MDN and
 * MEID/IMEI, decides whether the device is provisioned, and collects app usage stats with the
 * keystore's SMF client credentials. Carrier lookups write flags and ids into preferences as a
 * side effect, so those values reflect the most recent resolveCarrierId call. The blocking helpers
 * run their work on Dispatchers.IO inside runBlocking, so they stall whichever thread calls them.
 */
package com.evdaro.installer.logging

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.subscriber.SubscriberManager
import com.evdaro.ms.smf.telecom.TelecomManager
import com.evdaro.ms.smf.usage.UsageManager
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.Logger.Companion.logDebug
import com.evdaro.installer.logging.Logger.Companion.logError
import com.evdaro.installer.logging.Logger.Companion.logInfo
import com.evdaro.installer.logging.Logger.Companion.logVerbose
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.model.MobileIDPreferences
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.AppUsageRequestInfo
import com.evdaro.w.installer.model.db.AppUsage
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.security.KeyStor
import com.evdaro.installer.service.AppUsageService
import io.reactivex.Single
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DeviceProvisioner @Inject constructor(
    private val context: Context,
    var mKeyStore: KeyStor,
    var preferences: Preferences,
    var idPreferences: MobileIDPreferences,
    var mFirebaseComponents: RemoteConfigManager
) {

    private val TAG = "SMF-Properties"
    /**
     * Both managers are fetched once, when the object is built, and reused by every lookup.
     */
    private val telecomManager: TelecomManager = TelecomManager[context]
    private val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    fun logCurrentThread() {
        logDebug(
            TAG,
            "SMF current running in ${Thread.currentThread().name}"
        )
    }

    /**
     * Queries usage stats for the requested packages, interval and date range. It keeps only
     * entries with foreground time above zero, so a package never brought to the foreground is
     * left out of the response.
     */
    fun getAppUsage(appUsageRequestInfo: AppUsageService.AppUsageRequestBody): AppUsageService.AppUsageResponseBody {
        var start = System.currentTimeMillis()
        val list = arrayListOf<AppUsage>()
        val usageManager = UsageManager[context]
        val packageName = appUsageRequestInfo.packageName
        val intervalType = appUsageRequestInfo.intervalType
        val startDate = appUsageRequestInfo.startDate
        val endDate = appUsageRequestInfo.endDate
        val cntId = appUsageRequestInfo.cntId
        usageManager.getUsageStats(
            mKeyStore.getSMFClientID(),
            mKeyStore.getSMFSecretKey(),
            packageName,
            intervalType,
            startDate,
            endDate
        ).forEach { statsInfo ->
            if (statsInfo?.totalTimeInForeground!! > 0L) {
                // Each record repeats the request's interval, start, end and cntId, so every
                // stored row can be traced back to the request that produced it.
                list.add(AppUsage(
                    statsInfo.packageName,
                    statsInfo.lastTimeUsed,
                    statsInfo.totalTimeInForeground,
                    statsInfo.firstTimeStamp,
                    statsInfo.lastTimeStamp,
                    intervalType,
                    startDate,
                    endDate,
                    cntId
                    ))
            }
        }

        // toSeconds truncates the elapsed time, so a collection that took 1999 ms is logged as 1
        // second.
        logDebug(
            TAG,
            "Total time to collect App Usage for content ID: $cntId with Interval: $intervalType " +
                    "App Usage: ${(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start))} Seconds " +
                    "count ${(list.size)}"
        )
        return AppUsageService.AppUsageResponseBody(cntId, list)
    }

    /**
     * Returns a map that holds only the used packages, each mapped to true. An unused package is
     * absent rather than false, so callers must treat a missing key as not used.
     */
    fun getUsedPackages(content: java.util.ArrayList<String>): Map<String, Boolean> {
        var start = System.currentTimeMillis()
        val packageStatusMap = mutableMapOf<String, Boolean>()
        // Usage is read as yearly buckets covering the two years up to the moment of the call.
        val begin = getTwoYearsAgoMillis()
        val now = System.currentTimeMillis()
        val intervalType = AppUsageRequestInfo.IntervalType.YEAR.value
        val usageManager = UsageManager[context]

        val listUsage = usageManager.getUsageStats(
            mKeyStore.getSMFClientID(),
            mKeyStore.getSMFSecretKey(),
            content,
            intervalType,
            begin,
            now
        )

        for (info in listUsage) {
            if (info?.totalTimeInForeground!! > 0L) {
                logInfo(TAG, "PackageName: ${info.packageName} is used.")
                packageStatusMap[info.packageName] = true
            } else {
                logInfo(TAG, "PackageName: ${info.packageName} is not used.")
            }
        }
        logDebug(TAG,"Total Time: ${(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start))}")
        return packageStatusMap
    }

    /**
     * Calendar.add keeps the day and time of day. Called on 29 February, it lands on 28 February
     * two years earlier, because the target year has no 29th.
     */
    private fun getTwoYearsAgoMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, -2) // Subtract 2 years
        return calendar.timeInMillis
    }

    fun getCarrierId(): String? {
        return resolveCarrierId()
    }

    fun getEncodedMdn(): String? {
        return PackageUtils.parseMdn(getMdn())
    }

    fun getDeviceId(): String? {
        return getMeidOrImei()
    }

    /**
     * Emits true only when the device counts as provisioned, judged by the carrier id, MDN and
     * device id read after the remote config step. Any missing piece, or a missing updater
     * package, yields false.
     */
    fun checkProvisionedAsync(): Single<Boolean> {
        return Single.just(false).compose(DefaultTransformer())
            .flatMap {
                // On a device that PackageUtils reports as provisioned, the remote config is
                // fetched first. The value that step emits is ignored by the next flatMap, so it
                // only fixes the order of work.
                if (PackageUtils.isProvisioned(context)) {
                    mFirebaseComponents.fetchConfigAsync()
                } else Single.just(true)
            }
            .flatMap {
            logCurrentThread()
            var isProvisioned = false
            // getCarrierId also resets and sets the carrier flags in preferences, and it may run
            // the cross-provisioned query.
            val carrierName = getCarrierId()
            val encodedMdn = getEncodedMdn()
            val meidOrImei = getDeviceId()
            preferences.carrierCheckID = carrierName
            logDebug(
                TAG,
                "Carrier List " + mFirebaseComponents.remoteConfig.getString("carrierList")
            )
            // When the updater package is missing, the retry count is set and the result stays
            // false, whatever the carrier is.
            if (isUpdaterMissing()) {
                preferences.RETRY_COUNT = 10
                logVerbose(
                    TAG,
                    "Provisioning failed. Mobile Installer is missing."
                )
            } else {
                if (!carrierName.isNullOrBlank()) {
                    // This carrier name is compared ignoring case and is always reported as not
                    // provisioned.
                    if (carrierName.equals("Chameleon", true)) {
                        logVerbose(
                            TAG,
                            "Provisioning failed. Carrier not set or Chameleon " +
                                    "device"
                        )
                        logError(
                            TAG,
                            "Device is not provisioned ${Build.DEVICE}" +
                                    " ${Build.MANUFACTURER} ${Build.DISPLAY}",
                            null,
                            true
                        )

                    } else {
                        // An MDN that is blank or starts with six zeros counts as missing. Then
                        // only the one carrier id compared here passes. Any real MDN passes for
                        // every carrier.
                        if (encodedMdn.isNullOrBlank() || encodedMdn.startsWith("000000")) {
                            isProvisioned = carrierName == "BOOSTNEW"
                        } else {
                            isProvisioned = true
                        }
                        // The device-id check runs after the MDN check and can override its
                        // result. For example, a valid MDN gives true, but an IMEI of all zeros
                        // turns that back into the carrier comparison.
                        if (meidOrImei.isNullOrBlank() || meidOrImei.startsWith("000000")) {
                            isProvisioned = carrierName == "BOOSTNEW"
                        }
                    }
                } else {
                    logVerbose(
                        TAG,
                        "Provisioning failed. Carrier not set or Chameleon " +
                                "device"
                    )
                    logError(
                        TAG,
                        "Device is not provisioned ${Build.DEVICE}" +
                                " ${Build.MANUFACTURER} ${Build.DISPLAY}",
                        null,
                        true
                        )
                }
            }
            return@flatMap Single.just(isProvisioned)
        }


    }

    private fun isUpdaterMissing(): Boolean {
        return !(PackageUtils.isPackageInstalled(context, "com.evdaro.ce.updater"))
    }

    /**
     * GID1 is read with a null argument, and the carrier id lookup below also passes null.
     */
    private fun getGid1() = telecomManager.getGid1(null)

    /**
     * Resolves the carrier id in this order: the remote list keyed by GID, then the static GID
     * table, then the telecom service. With no GID at all, only the telecom service is asked. The
     * three preference flags are cleared on every call before any of them can be set.
     */
    private fun resolveCarrierId(): String? {
        var gid = getGid1()
        preferences.isCarrierIDNull = false
        preferences.isDeviceXPCheckFailed = false
        preferences.isDeviceNotXP = false
        var carrierIdName: String?
        if (gid.isNullOrBlank()) {
            // toString turns a null carrier id into the text "null". The contains check at the end
            // then turns that back into a null return.
            carrierIdName = telecomManager.getCarrierId(null).toString()
        } else {
            // Only the first six characters are used as the key. An eight-character GID is cut to
            // six, and a four-character GID is kept as it is.
            gid = gid.take(6)
            // Look up the carrier by GID in the remote carrier list first
            carrierIdName = mFirebaseComponents.carrierList[gid];
            if (carrierIdName.isNullOrBlank()) {
                carrierIdName = MobileIdUrls.carrierForGid(gid)
            }

            if (carrierIdName.isNullOrBlank())
                carrierIdName = telecomManager.getCarrierId(null);

            if (carrierIdName == null) {
                carrierIdName = "";
            }


            // For this GID the carrier is chosen from the cross-provisioned status. fetchXpStatus
            // must run before xpStatus is read, because xpStatus holds the value from that call.
            if (gid == "544D") {
                if (fetchXpStatus()) {
                    carrierIdName = "TMOBILEXP"
                    logInfo(TAG, "Carrier is modified to $carrierIdName")
                } else {
                    if (xpStatus == 0) {
                        carrierIdName = "TMOBILE"
                        logInfo(TAG, "Device is not XP. Carrier is $carrierIdName")
                    } else if (xpStatus == -1) {
                        // A failed check leaves the carrier from the lookups unchanged and only
                        // sets isDeviceXPCheckFailed.
                        logVerbose(TAG, "Device XP check failed : Retrying()")
                        preferences.isDeviceXPCheckFailed = true
                    }
                }
            }
        }


        if (carrierIdName.isNullOrBlank()) {
            logVerbose(TAG, "Carrier ID is null")
            preferences.isCarrierIDNull = true
        }

        // When the device is flagged as reverted, this one carrier id is replaced by its revert
        // variant. Callers such as isOttEnabled compare against both forms.
        if (preferences.isDeviceRevert && carrierIdName == "SPRINT") {
            carrierIdName = "SPRINTREVERT"
        }
        logDebug(
            TAG,
            "Carrier ID $carrierIdName & GID: $gid"
        )
        // The match ignores case, so any id containing "null", such as "NULL", yields null. An
        // empty id still passes through as an empty string.
        if (carrierIdName.orEmpty().contains("null", true)) {
            return null
        }
        return carrierIdName
    }

    /**
     * An MEID that is null, blank or starts with six zeros counts as absent, and the IMEI is used
     * instead. The IMEI is returned even when it is null.
     */
    private fun getMeidOrImei(): String? {
        var meidOrImei: String? = telephonyManager?.meid
        if (meidOrImei == null || meidOrImei.isBlank() || meidOrImei.startsWith("000000")) {
            //Handle only if there is no MEID.
            logDebug(TAG, "MEID was responded as null")
            meidOrImei = telephonyManager?.imei
        }
        return meidOrImei
    }

    private fun isBoostCarrierEnabled(): Boolean {
        val carrierId = resolveCarrierId()
        val isEnabled = "BOOSTNEW" == carrierId
        logInfo(
            TAG,
            "Is Carrier Check Enabled $isEnabled id: $carrierId"
        )
        return isEnabled
    }

    /**
     * Compares the saved carrier id with a freshly resolved one. When no id was saved, it returns
     * false early and isSimChangeTriggered stays true. Otherwise the flag is cleared after the
     * comparison.
     */
    private fun isSimChangeCarrierSame(): Boolean {
        preferences.isSimChangeTriggered = true
        val previousCarrierId = preferences.carrierID
        if (previousCarrierId.isNullOrBlank()) {
            return false
        }
        val isEnabled = preferences.carrierID == resolveCarrierId()
        preferences.isSimChangeTriggered = false
        return isEnabled
    }

    fun applyMcmBranding(): Boolean {
        // The conditions are checked left to right and stop at the first false one. So
        // isBoostCarrierEnabled, and the carrier flags it writes, only runs when branding was
        // marked completed.
        if (preferences.isMCMBrandingCompleted && isBoostCarrierEnabled() && idPreferences.isIDInstallationCompleted()) {
            preferences.isMCMBrandingCompleted = false
            preferences.isOobiFlowExecuted = false
            preferences.isIdUpdatedToMcm = false
            logVerbose(TAG, "MCM is Branding the Device")
            return true
        }
        return false
    }

    /**
     * The carrier is resolved twice, once in saveCarrierId and once in isBoostCarrierEnabled. For
     * the GID that needs it, this queries the cross-provisioned status twice.
     */
    fun waitForCarrierCheck(): Boolean = runBlocking {

        var result = false
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = async {
                logDebug(
                    TAG,
                    "Carrier List " + mFirebaseComponents.remoteConfig.getString("carrierList")
                )
                saveCarrierId();
                isBoostCarrierEnabled()
            }.await()
        }

        // result is written on the IO coroutine and read only after join returns, so the value
        // returned is the finished one.
        job.join()

        result


    }

    /**
     * True when the saved carrier id is missing or differs from the current one.
     */
    fun isNotServiceActive(): Boolean = runBlocking {
        var result = false
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = async {
                !isSimChangeCarrierSame()
            }.await()
        }
        job.join()
        return@runBlocking result
    }

    /**
     * Stores the freshly resolved carrier id, then reports whether it is non-blank. A null or an
     * empty resolution both give false.
     */
    fun hasCarrierId(): Boolean = runBlocking {
        var result = false
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = async {
                saveCarrierId();
                var carrierID = preferences.carrierID
                !carrierID.isNullOrBlank()
            }.await()
        }
        job.join()
        result
    }

    fun isBoostOrBoostNew(): Boolean = runBlocking {
        var result = false
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = async {
                val carrier = getCarrierId()
                carrier == "BOOSTNEW" || carrier == "BOOST"
            }.await()
        }
        job.join()
        result
    }

    fun saveCarrierId() {
        preferences.carrierID = getCarrierId()
    }

    /**
     * getPackageInfo throws NameNotFoundException when the services package isn't installed, and
     * that exception is passed on to the caller.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun hasUsageStatsPermission(): Boolean {
        val packageInfo = context.packageManager.getPackageInfo(
            "com.evdaro.ms.smf.services",
            PackageManager.GET_PERMISSIONS
        )
        val requestedPermissions = packageInfo.requestedPermissions
        val longVersionCode = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        var hasUsageAccessPermission = false
        // A substring match is used, so any requested permission name that contains the
        // usage-stats permission counts.
        requestedPermissions.forEach { permission ->
            if (permission.contains("android.permission.PACKAGE_USAGE_STATS"))
                hasUsageAccessPermission = true
        }
        return hasUsageAccessPermission
    }

    // Cross-provisioned status: 1 = XP, 0 = not XP, -1 = check failed
    private var xpStatus = 0

    /**
     * Returns true only for status 1. Every call also stores the status in xpStatus for
     * resolveCarrierId to read. A "subscriber_inactive" error is mapped to 0 (not XP), any other
     * failure to -1.
     */
    private fun fetchXpStatus(): Boolean {
        var status: Int
        try {
            status = SubscriberManager[context].getCrossProvisionedStatus(
                mKeyStore.getSMFClientID(),
                mKeyStore.getSMFSecretKey()
            )
        } catch (e: GenericErrorException) {
            logError(TAG, "Failed to get getCrossProvisionedStatus", e)
            if (e.message?.contains("subscriber_inactive", true) == true) {
                logError(TAG, "getCrossProvisionedStatus received \"subscriber_inactive\"")
                logVerbose(
                    TAG, "Modifying XP check response to 0"
                )
                status = 0
            } else {
                status = -1
            }
        } catch (e: Exception) {
            logError(TAG, "getCrossProvisionedStatus Response is failed", e, true)
            status = -1
        }

        logDebug(TAG, "getCrossProvisionedStatus Response : $status")
        xpStatus = status
        return status == 1
    }

    /**
     * Reports a move between the two carrier groups in either direction. ottCheckCarrier is always
     * overwritten with the current carrier, but previousCarrierID is only read here and never
     * updated.
     */
    fun isOttEnabled(): Boolean = runBlocking {
        var result = false
        val job = GlobalScope.launch(Dispatchers.IO) {
            result = async {
                val carrier = getCarrierId()
                val previousCarrier = preferences.previousCarrierID
                // OTT applies when the carrier switched between Sprint and T-Mobile XP
                var isOttEnabled = false
                if (
                    (previousCarrier == "SPRINTREVERT" || previousCarrier == "SPRINT")
                    && carrier == "TMOBILEXP"
                ) {
                    isOttEnabled = true
                } else if (
                    (carrier == "SPRINTREVERT" || carrier == "SPRINT")
                    && previousCarrier == "TMOBILEXP"
                ) {
                    isOttEnabled = true
                }
                preferences.ottCheckCarrier = carrier

                logDebug(TAG, "Device OTT Enabled: $isOttEnabled")
                return@async isOttEnabled
            }.await()
        }
        job.join()
        return@runBlocking result
    }

    /**
     * Any exception raised while reading line1Number, such as a missing phone permission, is
     * logged, and null is returned.
     */
    fun getMdn(): String? {
        var mdn: String? = null
        try {
            mdn = telephonyManager?.line1Number
        } catch (e: Exception) {
            logError(TAG, "Error on MDN extraction", e)
        }

        return mdn
    }

    fun getPlaceholderId(): String {
        return "NA"
    }

    fun getPlaceholderName(): String {
        return "NA"
    }
}
