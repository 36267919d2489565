/*
 * Decides, once per enabled check, whether a device's branding run should be treated as failed and
 * reset. checkBranding goes on only if remote config has not disabled the check, the preferences
 * say the OOBI flow ran and the check is enabled, the earliest install time is within 7 days, and
 * the stored internal version is above a threshold. It then reads the stored Status rows and
 * counts the listed packages that are present but not system packages. If there are no rows, or
 * that count does not exceed the remote installAppCount, it clears the OOBI flag, the status table
 * and the branding-complete flag. In every branch past the remote-config gate the check then
 * disables itself.
 */
package com.evdaro.installer.usecase

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.di.RemoteConfigManager
import com.evdaro.installer.logging.Logger.Companion.logDebug
import com.evdaro.installer.logging.Logger.Companion.logError
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.Status
import java.util.Calendar
import javax.inject.Inject

class DeviceBrandingChecker @Inject constructor(
    private val statusDao: StatusDao,
    private val preferences: Preferences,
    private val firebaseComponents: RemoteConfigManager,
    private val context: Context,
) {

    fun checkBranding() {

        if (firebaseComponents.isDeviceBrandingCheckDisabled) {
            logDebug("DeviceBrandingStatus", "Device Branding Check is Disabled")
            return
        }

        // OOBI flow should be executed
        if (preferences.isOobiFlowExecuted && preferences.isBrandCheckEnable && isRecentDevice() && isMcmOwned()) {

            // Read only after every gate passes, so skipped runs never touch the database.
            val statusList = statusDao.getStatusList()

            //check for expected failure case
            if (isStatusListEmpty(statusList)) {
                markBrandingFailed()
            }

            // An empty list also reaches this check and yields true, so in that case
            // markBrandingFailed runs a second time.
            if (isSuccessFailureCriteria(statusList)) {
                markBrandingFailed()
            }
            // Cleared on both paths, so the check does not run again until something sets the flag
            // again.
            preferences.isBrandCheckEnable = false
            return
        } else {
            logDebug("DeviceBrandingStatus", "Device Branding Check is Skipped")
            preferences.isBrandCheckEnable = false
            return
        }
    }

    /**
     * Returns false (branding succeeded) only when the number of present non-system packages is
     * strictly greater than installAppCount. With installAppCount 3, four such packages give
     * false, and three give true.
     */
    private fun isSuccessFailureCriteria(statusList: List<Status>): Boolean {
        val appsStatus = mutableMapOf<String, Boolean>()        //map for present apps that are system apps
        val installedApps = mutableMapOf<String, Boolean>()     //map for present non-system apps (true) and missing apps (false)
        val appsStateOnDevice = mutableMapOf<String, Boolean>() //map for content and app installation status

        statusList.forEach {
            val packageName = it.packageName
            // Rows without a package name are not counted in any map.
            if (packageName.isNullOrBlank()) return@forEach
            if (isApplicationPresent(packageName)) {
                logDebug("DeviceBrandingStatus", "Installed: $it")
                appsStateOnDevice[packageName] = true
                // A present package that fails the system-only lookup is counted in installedApps
                // as true, and only those entries feed the count.
                if (isPackageInstalled(packageName)) {
                    appsStatus[packageName] = true
                } else {
                    installedApps[packageName] = true
                }
            } else {
                logDebug("DeviceBrandingStatus", "UnInstalled: $it")
                appsStateOnDevice[packageName] = false

                installedApps[packageName] = false
            }
        }

        // Missing packages were stored as false, so they are dropped here.
        val totalPreInstallForBuild = installedApps.filter { it.value }

        // The map is never null, so an empty map skips this block and the method returns true.
        if (!totalPreInstallForBuild.isNullOrEmpty()) {
            if (totalPreInstallForBuild.count() > firebaseComponents.installAppCount) {
                logDebug("DeviceBrandingStatus", "Device branded Successful ${totalPreInstallForBuild.count()} contents are installed on device")
                return false
            }
        }

        logDebug("DeviceBrandingStatus", "Device have ${totalPreInstallForBuild.count()} contents are installed on device")
        logDebug("DeviceBrandingStatus", "Device never branded")
        return true
    }

    private fun isStatusListEmpty(result: List<Status>): Boolean {
        if (result.isNullOrEmpty()) {
            logDebug("DeviceBrandingStatus", "Status Dao is empty")
            return true
        }
        return false
    }

    /**
     * getPackageInfo with MATCH_SYSTEM_ONLY throws for a package that is not a system package; any
     * exception is logged and read as false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.MATCH_SYSTEM_ONLY).packageName
            true
        } catch (e: Exception) {
            logDebug("DeviceBrandingStatus", e.message.toString())
            false
        }
    }

    /**
     * Flags 0 finds any installed application, system or not; only NameNotFoundException is
     * caught.
     */
    private fun isApplicationPresent(packageName: String): Boolean {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Strictly greater: a stored version equal to the threshold counts as not owned.
     */
    private fun isMcmOwned(): Boolean {
        return preferences.mcmInternalVersion.let { version ->
            (version > 2130600000).also { isOwned ->
                if (!isOwned) logDebug("DeviceBrandingStatus", "Device is not MCM owned")
            }
        }
    }

    /**
     * On API levels above O_MR1 the long version code is truncated to Int; any failure is logged
     * and returns 0.
     */
    private fun getVersionCode(packageName: String): Int {
        try {
            return context.packageManager.getPackageInfo(packageName, 1).let { info: PackageInfo ->
                var versionCode = 0
                versionCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    info.longVersionCode.toInt()
                } else {
                    /*
                     * getPackageInfo().versionCode
                     * Return the overall version code for this application
                     * versionCode of the application, as given by the version attribute of its manifest.
                     */
                    info.versionCode
                }
                return versionCode
            }
        } catch (e: Exception) {
            logError("DeviceBrandingStatus", e.message.toString(), e, true)
        }
        return 0
    }

    /**
     * Resets state so a later run will treat the OOBI flow as not executed and start from an empty
     * status table.
     */
    private fun markBrandingFailed() {
        logDebug("DeviceBrandingStatus", "Device is branding. It failed before")

        preferences.isOobiFlowExecuted = false
        statusDao.deleteAll()
        if (preferences.isMCMBrandingCompleted) {
            preferences.isMCMBrandingCompleted = false
        }
    }

    /**
     * True while first install time plus 7 days is still at or after now. For example, with a
     * first install at noon on day 0, the result stays true until noon on day 7 and turns false
     * one millisecond later.
     */
    private fun isRecentDevice(): Boolean {

        return Calendar.getInstance().apply {
            timeInMillis = getFirstInstallTime()
            add(Calendar.DAY_OF_WEEK, 7)
        }.timeInMillis.let { beforeSetup ->
            beforeSetup >= System.currentTimeMillis()
        }.also {
            if (!it) logDebug("DeviceBrandingStatus", "Device is older than 7 days.")
        }
    }

    /**
     * Returns the earliest firstInstallTime among non-system packages that report an installer.
     * This value is capped by mcmSetupTrigLastReceivedTimeStamp: with earliest 1000 and stamp 800
     * the result is 800, and with earliest 500 it is 500. If no package qualifies, the stamp is
     * returned.
     */
    private fun getFirstInstallTime(): Long {
        var result: Long = 0
        try {

            context.packageManager.let { pm ->

                pm.getInstalledPackages(PackageManager.MATCH_SYSTEM_ONLY)
                    .associate { it.packageName to it }.let { systemPackages ->

                        /* getInstalledPackages(0) also returns the packages preinstalled in the ROM,
                         * so the system packages are skipped
                         */
                        pm.getInstalledPackages(0).forEach { p ->
                            if (!systemPackages.containsKey(p.packageName)) {
                                // Any non-null installer package name counts here, not just one
                                // particular store.
                                val isInstalledFromPlayStore =
                                    pm.getInstallerPackageName(p.packageName) != null
                                if (isInstalledFromPlayStore) {
                                    p.firstInstallTime.let {
                                        // Zero means nothing has been found yet; after that, only
                                        // earlier times replace the result.
                                        if (result == 0L || result > it) {
                                            result = it
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        } catch (ignored: Exception) {
            // Whatever minimum was found before the exception is kept and still goes through the
            // cap below.
            logError("DeviceBrandingStatus", "Not working for App install time")
        }
        return if (result == 0L || result > preferences.mcmSetupTrigLastReceivedTimeStamp) {
            preferences.mcmSetupTrigLastReceivedTimeStamp
        } else {
            result
        }
    }
}
