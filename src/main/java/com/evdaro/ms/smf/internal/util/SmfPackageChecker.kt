/*
 * Answers identity and permission questions about apps on the device and collects app usage
 * statistics. Package checks read signing certificates through PackageManager, choosing the newer
 * or deprecated certificate API by SDK level. They then either hash each certificate with SHA-1
 * and compare it against fixed hex strings, or compare certificate strings with another package's
 * certificates. findSmfPackage and findCdmPackage store a match in object fields, so later UID
 * checks such as isSmfUid, isTrustedUid and isCdmUid reuse it, and nothing in this object clears
 * those fields. queryUsageStats sends each request to one of three UsageStatsManager readers that
 * turn UsageStats rows into UsageStatsInfo, using negative status codes for packages that have no
 * usable data.
 */
package com.evdaro.ms.smf.internal.util

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.usage.UsageManager
import com.evdaro.ms.smf.usage.UsageStatsInfo
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * A helper to check the presence of the SMF packages by verifying the signing certificates of the
 * relevant packages, and to query usage stats.
 */
object SmfPackageChecker {

    /**
     * Set by findSmfPackage only when the matched package carries FLAG_SYSTEM. Once non-null, it
     * is returned without checking again whether that package is still installed or enabled.
     */
    private var cachedSmfPackage: String? = null

    /**
     * Set by findCdmPackage after every certificate matches, with no system-flag condition, and
     * returned as is on later calls.
     */
    private var cachedCdmPackage: String? = null

    /**
     * Installer name that isInstalledByUpdater compares, ignoring case, with a package's recorded
     * installer.
     */
    private const val updaterPackageName: String = "com.evdaro.ce.updater"
    private var cachedFlag: Boolean? = null

    /**
     * Gives "SMF_SmfPackageChecker", the tag passed with every exception this object logs through
     * Logger.error.
     */
    private val logTag = "SMF_" + (SmfPackageChecker::class.java.simpleName)

    /**
     * Check whether the application has permission [permission].
     *
     * @param context a context
     * @param permission Fully-qualified permission
     * @return true if we have permission [permission], false otherwise
     */
    @JvmStatic
    fun hasPermission(
        context: Context,
        permission: String
    ): Boolean {
        // Passes false for carrier privileges, so only an actual grant of the permission makes
        // this return true.
        return hasPermissionOrCarrier(context, permission, false)
    }

    /**
     * Check whether the application has permission [permission]. If it does not and
     * [allowCarrierPrivileges] is set, carrier privileges are checked as well.
     *
     * @param context Context, used to obtain the telephony service.
     * @param permission Fully-qualified permission
     * @param allowCarrierPrivileges If true, we will return true if we have carrier privileges even if we
     * don't have [permission]
     * @return true if we have permission [permission], false otherwise
     */
    @JvmStatic
    fun hasPermissionOrCarrier(
        context: Context,
        permission: String,
        allowCarrierPrivileges: Boolean
    ): Boolean {
        // From API 23 checkSelfPermission is used. Older releases check the same grant for this
        // process's own pid and uid through checkPermission.
        val permissionCheck: Int =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.checkSelfPermission(
                permission
            ) else context.checkPermission(permission, Process.myPid(), Process.myUid()))
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // The carrier fallback runs only when the caller asks for it and the device is on API 22
        // or later, where TelephonyManager.hasCarrierPrivileges exists. A missing telephony
        // service counts as no privileges.
        if (allowCarrierPrivileges && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val tm: TelephonyManager? =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (tm != null) {
                if (tm.hasCarrierPrivileges()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Return SHA-1 hashes of the signing certificates.
     *
     */
    @JvmStatic
    fun getPackageSignatureSha1s(packageManager: PackageManager, packageName: String?): String {
        // A null package name yields an empty string rather than an exception.
        val builder = StringBuilder()
        if (packageName == null) {
            return builder.toString()
        }

        try {
            // From API 28 the certificates come from signingInfo, requested with
            // GET_SIGNING_CERTIFICATES. Earlier releases use the deprecated GET_SIGNATURES flag
            // and PackageInfo.signatures. The same split recurs in every certificate lookup below.
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("deprecation")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // apkContentsSigners holds the certificates that sign the current APK contents.
                // Earlier certificates from a key rotation history are not included.
                pi.signingInfo.apkContentsSigners
            } else {
                @Suppress("deprecation")
                pi.signatures
            }

            // One digest instance serves the whole loop. digest() resets it after each call, so
            // every certificate is hashed on its own.
            val sha1 = MessageDigest.getInstance("SHA-1")

            for (i in signatures.indices) {
                // Comma-joined in signer order. For example, two certificates give
                // "<hexA>,<hexB>", each part being HexUtil's form of a 20-byte SHA-1 digest.
                if (i > 0) builder.append(",")

                builder.append(HexUtil.toHex(sha1.digest(signatures[i].toByteArray())))
            }
        } catch (e: Exception) {
        }

        // Any exception, such as NameNotFoundException for a package that is not installed, is
        // swallowed. The result is whatever was appended before the failure, which may be empty.
        return builder.toString()
    }

    /**
     * Return the package names for a specific UID.
     *
     */
    @JvmStatic
    fun getPackageNamesForUid(context: Context, uid: Int): String {
        // Gives a comma-joined list of every package that shares the UID, e.g. "a.b,c.d" for a
        // shared user ID. The result is an empty string when the UID is unknown.
        val builder = StringBuilder()
        val packageManager = context.packageManager
        if (packageManager == null) {
            return builder.toString()
        }

        // getPackagesForUid returns null for a UID with no packages, which ends the method with
        // the empty builder.
        val packageNames: Array<String?> = packageManager.getPackagesForUid(uid)
            ?: return builder.toString()

        for (i in packageNames.indices) {
            if (i > 0) builder.append(",")
            builder.append(packageNames[i])
        }
        return builder.toString()
    }

    /**
     * Obtain the SMF SDK App package name if present.
     *
     * @param context a context
     * @return the SMF SDK App package name, or null of not found
     */
    @JvmStatic
    fun getSmfPackageName(context: Context): String? {
        // Passing false for ignoreDisableState means a disabled SMF package is not reported,
        // unless a cached name already exists.
        return findSmfPackage(context, false)
    }



    /**
     * Determine whether the specified UID is SMF's UID.
     *
     * @param context a context
     * @param uid the target UID
     * @return true if the target UID is SMF's UID, false otherwise
     */
    @JvmStatic
    fun isSmfUid(context: Context, uid: Int): Boolean {
        // Negative UIDs are rejected before any PackageManager call.
        if (uid < 0) {
            return false
        }

        // Without an SMF package, no UID can match, so the UID's packages are not even queried.
        val smfPackageName = findSmfPackage(context, false) ?: return false

        // A UID may belong to several packages. The UID matches if any of them has exactly the SMF
        // package name, compared case-sensitively.
        val packageNames: Array<String?> =
            context.getPackageManager().getPackagesForUid(uid) ?: return false

        for (packageName in packageNames) {
            if (packageName == smfPackageName) {
                return true
            }
        }

        return false
    }

    /**
     * Determine whether specified UID has any of the system signatures.
     *
     * @param context a context
     * @param uid the target UID
     * @return true if the target UID is signed by a verified system signature, false otherwise
     */
    fun isSystemSignedUid(context: Context, uid: Int): Boolean {
        // Compares the certificates of each package owning the UID with those of the "android"
        // platform package. The first owner whose every certificate appears among the platform
        // certificates gives true.
        if (uid < 0) {
            return false
        }

        val packageManager: PackageManager = context.getPackageManager()

        try {
            // Retrieve system's package information.
            val systemPI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    "android",
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("deprecation")
                packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES)
            }

            // An unknown UID has no packages and yields false. The platform package lookup above
            // has already run by this point.
            val packageNames = packageManager.getPackagesForUid(uid) ?: return false

            // Retrieve any one of the owner packages' package information.
            for (packageName in packageNames) {
                val callerPI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                } else {
                    @Suppress("deprecation")
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                }
                val callerSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callerPI.signingInfo.apkContentsSigners
                } else {
                    @Suppress("deprecation")
                    callerPI.signatures
                }

                val sysSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    systemPI.signingInfo.apkContentsSigners
                } else {
                    @Suppress("deprecation")
                    systemPI.signatures
                }

                // signaturesMatch is one-directional: every caller certificate must be found among
                // the platform ones, while extra platform certificates are ignored.
                if (signaturesMatch(callerSignatures, sysSignatures)) {
                    return true
                }
            }
        } catch (ex: Exception) {
            // Any exception, including NameNotFoundException for one owner package, ends the whole
            // check with false instead of trying the remaining owners.
            return false
        }

        return false
    }

    /**
     * Determine whether specified UID is trusted or not.
     *
     * @param context a context
     * @param uid the target UID
     * @return true if the target UID is in the trusted list, false otherwise
     */
    fun isTrustedUid(context: Context, uid: Int): Boolean {
        // Accepts a UID in three steps. First, an owner package is signed with all of SMF's
        // certificates. Second, one of its certificates hashes to a value listed in
        // hasKnownSignature. Third, isSystemSignedUid is consulted as the fallback.
        if (uid < 0) {
            return false
        }

        val packageManager: PackageManager = context.getPackageManager()

        try {
            // Retrieve SMF's package information.
            val smfPackageName = findSmfPackage(context, false) ?: return false

            val smfPI =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager.getPackageInfo(
                        smfPackageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                } else {
                    @Suppress("deprecation")
                    packageManager.getPackageInfo(smfPackageName, PackageManager.GET_SIGNATURES)
                }

            // An unknown UID also returns false here without reaching the system-signature
            // fallback.
            val callerPackageNames = packageManager.getPackagesForUid(uid) ?: return false

            // Retrieve any one of the owner packages' package information.
            for (callerPackageName in callerPackageNames) {
                val callerPI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager.getPackageInfo(
                        callerPackageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                } else {
                    @Suppress("deprecation")
                    packageManager.getPackageInfo(callerPackageName, PackageManager.GET_SIGNATURES)
                }
                val callerSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callerPI.signingInfo.apkContentsSigners
                } else {
                    @Suppress("deprecation")
                    callerPI.signatures
                }
                // Every caller certificate must appear among SMF's certificates for the first test
                // to pass. SMF's certificate list is re-read on each pass, but its value does not
                // change between owners.
                val monetServiceSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    smfPI.signingInfo.apkContentsSigners
                } else {
                    @Suppress("deprecation")
                    smfPI.signatures
                }

                // Verify UID is SMF's one.
                if (signaturesMatch(callerSignatures, monetServiceSignatures)) {
                    return true
                }

                // Verify UID is one of the verified system apps.
                if (hasKnownSignature(callerSignatures)) {
                    // Unlike the SMF comparison, one matching certificate is enough here.
                    return true
                }
            }
        } catch (ignored: Exception) {
            // A lookup failure is logged, and then control falls through to the system-signature
            // check below instead of returning.
            Logger.error(logTag, ignored)
        }

        // Verify UID is one of the verified system apps.
        return isSystemSignedUid(context, uid)
    }

    /**
     * Returns true when each certificate in first has an entry in second with an equal
     * toCharsString text, ignoring case. For example, first {A} and second {A,B} give true, while
     * first {A,B} and second {A} give false. An empty first array gives true because result starts
     * true, and a null array gives false.
     */
    private fun signaturesMatch(
        first: Array<Signature>?,
        second: Array<Signature>?
    ): Boolean {
        if (first == null || second == null) {
            return false
        }

        var result = true

        for (current in first) {
            var match = false

            val size: Int = second.size
            for (i in 0 until size) {
                // toCharsString renders the encoded certificate as hex text, so this compares the
                // whole certificates, not digests.
                val comparing: String? = second[i].toCharsString()
                val compare = current.toCharsString()

                if (comparing != null && comparing.equals(compare, true)) {
                    match = true
                    break
                }
            }

            // Once a certificate without a partner is seen, result stays false, but the loop still
            // visits the remaining certificates.
            result = result and match
        }

        return result
    }

    /**
     * Find the first SMF package whose signing certificates all have a known SHA-1 hash.
     * The result is cached only for system packages.
     */
    @JvmStatic
    fun findSmfPackage(context: Context, ignoreDisableState: Boolean): String? {
        // A cached name is returned before ignoreDisableState is looked at or the package is
        // checked again.
        val smfPackageName = cachedSmfPackage
        if (smfPackageName != null) return smfPackageName

        val packageManager: PackageManager = context.getPackageManager()

        var md: MessageDigest? = null
        try {
            // Without a SHA-1 provider, no candidate can be verified, so the method returns null
            // after logging.
            md = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(logTag, e);
        }
        if (md == null) return null


        // Candidates are tried in SmfContract.SMF_PACKAGE_NAMES order, and the first one that
        // passes every check wins.
        for (packageName: String in SmfContract.SMF_PACKAGE_NAMES) {
            try {
                val pi: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                } else {
                    @Suppress("deprecation")
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                }
                if (pi == null || pi.applicationInfo == null) continue
                // Disabled packages are skipped unless the caller passed ignoreDisableState =
                // true.
                if (!ignoreDisableState && !pi.applicationInfo.enabled) continue

                val signs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi.signingInfo.apkContentsSigners
                } else {
                    @Suppress("deprecation")
                    pi.signatures
                }

                if (signs == null) continue

                // Every certificate of the candidate must hash to one of the four listed values. A
                // candidate with an empty certificate array leaves result true and is accepted.
                var result = true
                val size: Int = signs.size
                for (i in 0 until size) {
                    val messageDigest: ByteArray = md.digest(signs[i].toByteArray())
                    val sign: String = HexUtil.toHex(messageDigest)
                    // Plain string equality against lowercase hex, so a match depends on HexUtil
                    // producing lowercase digits.
                    val match: Boolean = sign == "f86014539f4897a81f264f411cea45eeedd98594" ||
                            sign == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                            sign == "9af4b2d17f62a23508200a1e70a0b67d737be6df" ||
                            sign == "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
                    result = result and match
                }
                if (result) {
                    // Only a candidate carrying FLAG_SYSTEM is remembered. A matching non-system
                    // package is returned but looked up again on the next call.
                    if ((pi.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                        cachedSmfPackage = packageName
                    }
                    return packageName
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                // A missing package or any other failure moves on to the next candidate rather
                // than ending the search.
                continue
            } catch (ex: Exception) {
                continue
            }
        }

        return null
    }

    /**
     * Checks one fixed package name. All of its certificates must hash to the single accepted
     * value, and a match is cached whether or not it is a system app.
     */
    private fun findCdmPackage(context: Context, ignoreDisableState: Boolean): String? {
        val cdmPackageName = cachedCdmPackage
        if (cdmPackageName != null) return cdmPackageName

        val packageManager: PackageManager = context.getPackageManager()

        var md: MessageDigest? = null
        try {
            md = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(logTag, e)
        }
        if (md == null) return null

        try {
            val pi: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    "com.evdaro.ms.cdm",
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("deprecation")
                packageManager.getPackageInfo("com.evdaro.ms.cdm", PackageManager.GET_SIGNATURES)
            }
            // Missing package info, missing application info, or a disabled package without
            // ignoreDisableState each give null, and nothing is cached.
            if (pi == null) return null

            if (pi.applicationInfo == null) return null

            if (!ignoreDisableState && !pi.applicationInfo.enabled) return null

            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.signingInfo.apkContentsSigners
            } else {
                @Suppress("deprecation")
                pi.signatures
            }

            if (signatures == null) return null

            // An empty certificate array keeps match true, so the package is accepted and cached.
            var match: Boolean = true
            val size: Int = signatures.size
            for (i in 0 until size) {
                val messageDigest: ByteArray = md.digest(signatures.get(i).toByteArray())
                val sign: String = HexUtil.toHex(messageDigest)
                match = match and ("f86014539f4897a81f264f411cea45eeedd98594" == sign)
            }
            if (match) {
                cachedCdmPackage = "com.evdaro.ms.cdm"
                return "com.evdaro.ms.cdm"
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            // ignore
        } catch (ignored: Exception) {
        }
        // Failures, including a package that is not installed, fall through to null.
        return null
    }

    /**
     * Works like isSmfUid but against the CDM package: true when any package sharing the UID has
     * exactly that name.
     */
    fun isCdmUid(context: Context, uid: Int): Boolean {
        if (uid < 0) return false

        val packageName = findCdmPackage(context, false)
        if (packageName == null) return false

        // getPackagesForUid returns null for an unknown UID, which gives false.
        val packageNames: Array<out String> = context.getPackageManager().getPackagesForUid(uid) ?: return false

        for (name: String in packageNames) {
            if (name == packageName) {
                return true
            }
        }

        return false
    }

    /**
     * Succeeds as soon as any one certificate hashes to a listed value, unlike findSmfPackage,
     * which needs all of them to match. A null array or a missing SHA-1 provider gives false.
     */
    private fun hasKnownSignature(signs: Array<Signature>?): Boolean {
        if (signs == null) return false

        var md: MessageDigest? = null
        try {
            md = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(logTag, e);
        }
        if (md == null) return false

        val size: Int = signs.size
        for (i in 0 until size) {
            val digest: ByteArray = md.digest(signs[i].toByteArray())
            val sign: String = HexUtil.toHex(digest)
            val known: Boolean = sign == "f86014539f4897a81f264f411cea45eeedd98594" ||
                    sign == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                    sign == "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
            if (known) return true
        }


        return false
    }

    /**
     * Sends the request to a reader based on fetchType. SINGLE_PACKAGE reads only the first name,
     * so callers must pass a non-empty list there, since get(0) throws on an empty one. A null
     * packageNames, or a type with no branch, gives an empty list.
     */
    fun queryUsageStats(context: Context,
        packageNames: ArrayList<String>?,
        intervalType: Int,
        startTime: Long,
        endTime: Long,
        fetchType: UsageManager.UsageTypeOfRequest,
        areUpdatersRequired: Boolean): List<UsageStatsInfo> {

        var resultList: List<UsageStatsInfo> = ArrayList()

        when(fetchType) {
            UsageManager.UsageTypeOfRequest.ALL_PACKAGES -> {
                resultList = queryAllUsageStats(context, intervalType, startTime, endTime)
            }
            UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE -> {
                if(packageNames != null) {
                    val packageName = packageNames.get(0)
                    resultList = queryUsageStatsForPackage(context, packageName, intervalType, startTime, endTime)
                }
            }
            UsageManager.UsageTypeOfRequest.LIST_PACKAGES -> {
                if(packageNames != null) {
                    //fetch data for given packages only
                    resultList = queryUsageStatsForPackages(context, packageNames, intervalType, startTime, endTime, areUpdatersRequired)
                }

            }
            else -> {
                //do nothing
            }
        }

        return resultList
    }

    /**
     * Copies every row the system returns for the interval into a UsageStatsInfo with status 1.
     */
    private fun queryAllUsageStats(context: Context,
                                         intervalType: Int,
                                         startTime: Long,
                                         endTime: Long): List<UsageStatsInfo> {
        val resultList: MutableList<UsageStatsInfo> = ArrayList()

        val manager = (context
                .getSystemService(getUsageStatsServiceName())
            as UsageStatsManager?)
        if (manager != null) {
            // intervalType is one of the UsageStatsManager INTERVAL_* constants. The system
            // returns a row per time bucket, so one package can appear several times.
            val usageStatsList = manager.queryUsageStats(intervalType, startTime, endTime)
            if (usageStatsList != null && usageStatsList.size > 0) {
                val size = usageStatsList.size

                for (i in 0..<size) {
                    val usageStats = usageStatsList.get(i)
                    // The second argument is the status code. A value of 1 marks a row backed by
                    // real usage data.
                    val usageStatsInfo = UsageStatsInfo(
                        usageStats.packageName,
                        1,
                        usageStats.lastTimeUsed,
                        usageStats.totalTimeInForeground,
                        usageStats.firstTimeStamp,
                        usageStats.lastTimeStamp
                    )
                    resultList.add(usageStatsInfo)
                }
            }
        }
        return resultList
    }

    /**
     * Same as queryAllUsageStats, but keeps only rows whose package name equals the requested one,
     * ignoring case.
     */
    private fun queryUsageStatsForPackage(context: Context,
                                         packageName: String,
                                         intervalType: Int,
                                         startTime: Long,
                                         endTime: Long): List<UsageStatsInfo> {
        val resultList: MutableList<UsageStatsInfo> = ArrayList()

        val manager = (context
            .getSystemService(getUsageStatsServiceName())
                as UsageStatsManager?)
        if (manager != null) {
            val usageStatsList = manager.queryUsageStats(intervalType, startTime, endTime)
            if (usageStatsList != null && usageStatsList.size > 0) {
                val size: Int = usageStatsList.size

                for (i in 0..<size) {
                    val usageStats: UsageStats = usageStatsList.get(i)
                    if(packageName.equals(usageStats.packageName, true)) {
                        val usageStatsInfo: UsageStatsInfo = UsageStatsInfo(
                            usageStats.packageName,
                            1,
                            usageStats.lastTimeUsed,
                            usageStats.totalTimeInForeground,
                            usageStats.firstTimeStamp,
                            usageStats.lastTimeStamp
                        )

                        resultList.add(usageStatsInfo)
                    }
                }
            }
        }
        return resultList
    }

    /**
     * Status codes per requested package: 1 means usage data was found; -3 means it was found, but
     * the app was not installed by the updater while updaters are not required; -1 means no rows
     * but the app is installed; -2 means no rows and the app is not installed. If the system
     * returns no rows at all, the list stays empty and no -1 or -2 entries are produced.
     */
    private fun queryUsageStatsForPackages(context: Context,
                                          packageNames: ArrayList<String>,
                                          intervalType: Int,
                                          startTime: Long,
                                          endTime: Long,
                                          areUpdatersRequired: Boolean): List<UsageStatsInfo> {
        val resultList: MutableList<UsageStatsInfo> = ArrayList()

        val manager = (context
            .getSystemService(getUsageStatsServiceName())
                as UsageStatsManager?)
        if (manager != null) {
            val usageStatsList = manager.queryUsageStats(intervalType, startTime, endTime)
            if (usageStatsList != null && usageStatsList.size > 0) {
                val size: Int = usageStatsList.size
                //create a temporary array that will keep track of whether it has been found or not
                val tempList: ArrayList<String> = ArrayList(packageNames)
                for (i in 0..<size) {
                    val usageStats: UsageStats = usageStatsList.get(i)
                    // Membership is tested with exact, case-sensitive equality, unlike the
                    // single-package reader.
                    if(packageNames.contains(usageStats.packageName)) {
                        // When areUpdatersRequired is true the installer is not looked up, and
                        // every matching row gets real data.
                        if(areUpdatersRequired || this.isInstalledByUpdater(context, usageStats.packageName)) {
                            //the installer is only checked when areUpdatersRequired is false
                            val usageStatsInfo: UsageStatsInfo = UsageStatsInfo(
                                usageStats.packageName,
                                1,
                                usageStats.lastTimeUsed,
                                usageStats.totalTimeInForeground,
                                usageStats.firstTimeStamp,
                                usageStats.lastTimeStamp
                            )
                            resultList.add(usageStatsInfo)
                        }
                        else {
                            //indicates app not installed by updaters
                            val usageStatsInfo: UsageStatsInfo = UsageStatsInfo(
                                usageStats.packageName,
                                -3,
                                0,
                                0,
                                0,
                                0
                            )
                            resultList.add(usageStatsInfo)

                        }
                        //remove the packageName from list so we can identify missing packages
                        tempList.remove(usageStats.packageName)
                    }
                }
                if((tempList.size) > 0) {
                    //Requested packages that were not found in usage stats
                    for(packageName: String in tempList) {
                        // An installed package with no rows gets -1, and one that getPackageInfo
                        // cannot find gets -2.
                        val isAppMissing: Boolean = !isPackageInstalled(context, packageName)
                        val usageStatsInfo = UsageStatsInfo(
                            packageName,
                            if (isAppMissing) -2 else -1,
                            0,
                            0,
                            0,
                            0
                        )
                        resultList.add(usageStatsInfo)
                    }
                }
            }
        }
        return resultList
    }

    private fun getUsageStatsServiceName(): String {
        // Below API 21 the Context constant is unavailable, so the service is requested by its
        // literal name.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Context.USAGE_STATS_SERVICE else "usagestats"
    }

    /**
     * Reads the package's recorded installer through the deprecated getInstallerPackageName. A
     * null or empty package name, no recorded installer, or any exception all give false.
     */
    @JvmStatic
    fun isInstalledByUpdater(context: Context, packageName: String?): Boolean {
        if(!packageName.isNullOrEmpty()) {
            try {
                val packageManager: PackageManager = context.packageManager
                val installerPackageName: String? = packageManager.getInstallerPackageName(packageName)
                if(installerPackageName.isNullOrEmpty()) return false
                else {
                    return installerPackageName.equals(updaterPackageName, true)
                }
            }
            catch (ex: Exception) {
                return false
            }
        }
        return false
    }

    /**
     * getPackageInfo with flags 0 succeeds only for a package this process can see, and its
     * NameNotFoundException is caught as "not installed". A null or empty name gives false.
     */
    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String?) : Boolean {
        if(!packageName.isNullOrEmpty()) {
            try {
                context.packageManager.getPackageInfo(packageName, 0);
                return true;
            }
            catch (ex: Exception) {
                return false;
            }
        }
        return false;
    }


    @JvmStatic
    fun hasUsageStatsAccess(context: Context): Boolean {
        // Looks up this app's own UID, because the app-op check needs the UID and package pair.
        try {
            val info: ApplicationInfo = context
                .packageManager
                .getApplicationInfo(context.getPackageName(), 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            if (appOpsManager != null) {
                val mode: Int
                // From API 29, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow. Both
                // report the op mode without throwing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mode = appOpsManager.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        info.uid,
                        info.packageName
                    )
                } else {
                    @Suppress("deprecation")
                    mode = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        info.uid,
                        info.packageName
                    )
                }

                // MODE_DEFAULT means the op defers to the PACKAGE_USAGE_STATS permission, so the
                // permission grant decides. MODE_ALLOWED is true, and any other mode, a missing
                // AppOpsManager, or an exception gives false.
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    return hasPermissionOrCarrier(context, usageStatsPermission, false)
                } else if(mode == AppOpsManager.MODE_ALLOWED) {
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Permission name used only by the MODE_DEFAULT fallback in hasUsageStatsAccess.
     */
    private val usageStatsPermission: String
        get() = "android.permission.PACKAGE_USAGE_STATS"

    /**
     * Obtain the SMF SDK App package name if present.
     *
     * @return the SMF SDK App package name, or null of not found
     */
    @JvmStatic
    fun findSmfPackageName(context: Context): String? {
        // Same lookup as getSmfPackageName, with disabled packages excluded unless a cached name
        // already exists.
        return findSmfPackage(context, false)
    }
}
