/*
 * Works out whether a companion app has finished setting up the device, and which version code of
 * this installer is preloaded. Completion is first read from a boolean flag in the default shared
 * preferences. When the flag is unset, it is read from row counts in the companion app's read-only
 * content.db. The version code comes from a cached Preferences value, or else from a breadth-first
 * scan of /system and then /oem for an APK with this app's package name. setMcmInternalVersion
 * stores that scan result so later isDeviceMCM calls can skip the scan.
 */
package com.evdaro.w.installer.model

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.preference.PreferenceManager
import com.evdaro.installer.logging.Logger
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.LinkedList
import java.util.Queue
import javax.inject.Inject

class MobileIDPreferences @Inject constructor(
    private val context: Context,
    private val preferences: Preferences
) {
    /**
     * Path of the companion app's content.db inside this app's database directory; its presence is
     * checked before any query is run.
     */
    private val databaseFile = File(context.getDatabasePath("content.db").path)
    private val defaultPackInstalledKey = "PREF_DEFAULT_PACK_INSTALLED"
    private val lastPackUpdateTimeKey = "PREF_LAST_PACK_UPDATE_TIME"
    private val idVersionKey = "PREF_ID_VERSION"

    /**
     * Default shared preferences of this app's context; the three keys above are read from it and
     * never written here.
     */
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Returns false only when the flag is unset, packs holds exactly two failed rows and
     * components holds exactly one matching row; a missing content.db or any other count
     * combination yields true.
     */
    fun isIDInstallationCompleted(): Boolean {
        var completed = false
        if (isDefaultPackInstalled()) {
            Logger.logDebug(LOG_TAG, "MobileID has completed Branding the Device")
            Logger.logVerbose(LOG_TAG, "MobileID has completed Branding the Device")
            completed = true
        } else if (isMcmUpdatePending()) {
            completed = true
        }
        return completed
    }

    // Whether MobileID flagged the default pack as installed.
    private fun isDefaultPackInstalled(): Boolean {
        return sharedPreferences.getBoolean(defaultPackInstalledKey, false)
    }

    // method to detect whether Mobile ID has Finished OOBE Flow
    private fun isMcmUpdatePending(): Boolean {
        if (!databaseFile.exists()) {
            Logger.logDebug(LOG_TAG, "Error: " + "ID did not complete Device Branding (Reason: ID never triggered by OEM or user has uninstalled updates or cleared cache)")
            return true
        }
        // Opened read-only; the finally block closes it on every return path, including when a
        // query throws.
        val database = SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            if (hasFailedInstall(database)) {
                Logger.logDebug(LOG_TAG, "ID has not finished OOBE Flow")
                return if (hasMcmComponent(database)) {
                    Logger.logDebug(LOG_TAG, "ID has received an update to MCM")
                    false
                } else {
                    Logger.logDebug(LOG_TAG, "ID does not have MCM Update in Core Pack")
                    true
                }
            }
            Logger.logDebug(LOG_TAG, "ID updated to MCM by Mobile Installer")
            return true
        } finally {
            database.close()
        }
    }

    // check to see if ID failed to install because it is potentially still in OOBE flow.
    private fun hasFailedInstall(db: SQLiteDatabase): Boolean {
        var failedInstallToPack = false
        val where = "isFailInstall=\"1\""
        val update = db.query("packs", null, where, null, null, null, null)
        val updateCount = update.count

        // Exactly two failing packs counts as a failed install; one or three rows gives false.
        if (updateCount == 2) failedInstallToPack = true
        update.close()
        return failedInstallToPack
    }

    // check to see if ID attempted to update this installer to MCM in content.db
    private fun hasMcmComponent(database: SQLiteDatabase): Boolean {
        var packageUpdatedToMcm = false
        // Selects rows for this installer's package whose componentVersion exceeds the threshold.
        val findPackageInContentDB = "package = \"com.evdaro.w.installer\" AND componentVersion > \"2130600002\""
        val update = database.query("components", null, findPackageInContentDB, null, null, null, null)
        val updateCount = update.count

        // Only a single matching row counts; zero or several rows give false.
        if (updateCount == 1) {
            packageUpdatedToMcm = true
        }
        update.close()
        return packageUpdatedToMcm
    }

    /**
     * The "" default covers an absent key, so the assertion holds in that case.
     */
    fun mobileIDVersion(): String = sharedPreferences.getString(idVersionKey, "")!!

    fun isMobileIDTriggered(): Boolean {
        // Same check as databaseFile.exists(), done on a freshly built File.
        return File(context.getDatabasePath("content.db").path).exists()
    }

    private fun getLastPackUpdateTime(): Long {
        // 0 when no update time was ever stored.
        return sharedPreferences.getLong(lastPackUpdateTimeKey, 0)
    }

    // Reads the installer's versionCode through a dumpsys shell command and parses it;
    // the parsed values are not kept.
    fun getInternalVersion() {
        val sb = StringBuilder()
        try {
            // Runs through sh -c so that the shell applies the grep pipe.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "dumpsys package com.evdaro.w.installer | grep versionCode"))
            try {
                val inputStream = process.inputStream
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                bufferedReader.use {
                    var line: String? = bufferedReader.readLine()
                    while (line != null) {
                        // Lines are joined with spaces so the split below sees one token per
                        // field.
                        sb.append(line).append(" ")
                        line = bufferedReader.readLine()
                    }
                }
                // Waits only after stdout is fully read; destroy in finally ends the process even
                // if reading throws.
                process.waitFor()
            } finally {
                process.destroy()
            }
            Logger.logDebug(LOG_TAG, sb.toString())

            if (sb.isNotEmpty()) {
                // Each token holding "=" becomes a key to parsed-int pair, for example
                // "versionCode=123" gives "versionCode" to 123, and a non-numeric value gives
                // null.
                sb.toString().split(" ").filter { it.contains("=") }.associate { it.split("=").let { data -> data[0] to data[1].toIntOrNull() } }
            }
        } catch (e: Exception) {
            // Exceptions without a message are not logged.
            e.message?.let { Logger.logError(LOG_TAG, it, e) }
        }
    }

    fun isDeviceMCM(): Boolean {
        // A cached 0 means no version was stored, so the filesystem is scanned on each call until
        // one is.
        val version = if (preferences.mcmInternalVersion == 0L) {
            findInstalledVersionCode()
        } else {
            preferences.mcmInternalVersion
        }
        // Version codes above 2130600000 are MCM builds
        return version > 2130600000
    }

    private fun findInstalledVersionCode(): Long {
        val systemVersionCode = scanForVersionCode(File("/system"))
        // /oem is scanned only when /system yields 0, so a /system match wins over /oem.
        return if (systemVersionCode == 0L) scanForVersionCode(File("/oem")) else systemVersionCode
    }

    // Searches the directory tree for a preloaded APK of this app and returns its version code, or 0.
    private fun scanForVersionCode(directory: File): Long {
        // FIFO queue, so the tree is walked level by level and the shallowest matching APK is
        // returned first.
        val directories: Queue<File> = LinkedList()
        try {
            if (directory.listFiles().isNotEmpty()) {
                directories.addAll(listOf(*directory.listFiles()!!))
            }
            while (!directories.isEmpty()) {
                val file = directories.remove()
                if (file.isDirectory) {
                    // A failure listing one subdirectory is logged and the walk continues with the
                    // rest.
                    try {
                        if (file.canRead()) {
                            directories.addAll(listOf(*file.listFiles()!!))
                        }
                    } catch (exception: Exception) {
                        Logger.logError(LOG_TAG, "${exception.message}", exception)
                    }
                } else if (file.name.endsWith(".apk")) {
                    val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    if (packageInfo != null && packageInfo.packageName == context.packageName) {
                        // Above API 27 the long version code is read; older releases only expose
                        // the int field.
                        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            // Any failure outside a single subdirectory listing ends the scan and returns 0.
            Logger.logError(LOG_TAG, "${exception.message}", exception, true)
        }
        return 0L
    }

    fun setMcmInternalVersion() {
        // The value is written once; if the scan returns 0, nothing changes and the next call
        // scans again.
        if (preferences.mcmInternalVersion == 0L) {
            preferences.mcmInternalVersion = findInstalledVersionCode()
        }
    }
}
