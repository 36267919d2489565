/*
 * Decides whether the packages behind a calling UID may be treated as privileged by comparing
 * their signing certificates with those of a client package, with fixed SHA-1 fingerprints, and
 * with the platform package "android". findFrameworkClientPackage walks
 * SmfContract.SMF_PACKAGE_NAMES, hashes each candidate's signers with SHA-1 and returns the first
 * whose signers all match the fixed fingerprints. isCallerPrivileged uses that package as its
 * reference, tries compareSignatures and then hasPrivilegedSignature for each caller package, and
 * falls back to isSignedBySystem when no client is found or a lookup throws. On API 28 (P) and
 * later, signers come from signingInfo.apkContentsSigners; on earlier versions they come from the
 * signatures field, and the matching GET_ flag is requested each time so that field is filled. The
 * only mutable state is cachedClientPackage, held by this singleton for the life of the process.
 */
package com.evdaro.installer.logging

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.evdaro.ms.smf.SmfContract
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object BroadcastValidator {
    private var TAG = "BroadcastValidator"

    /**
     * Set only when a matching client has FLAG_SYSTEM. Once set, findFrameworkClientPackage
     * returns it at once for any context or localOnly value, without checking it again.
     */
    private var cachedClientPackage: String? = null

    // SHA-1 fingerprints of trusted signing certificates
    private val vendorBuildKey = "f86014539f4897a81f264f411cea45eeedd98594"
    /**
     * The fingerprints are compared by exact string equality with bytesToHex output, so each must
     * stay 40 lowercase hex characters. This one is accepted only when isTestKeyBuild is true.
     */
    private val aospTestKeyBuild = "3cb73c29104206dc8429559272aedd18dee65dca"
    private val aospReleaseKeyBuild = "9af4b2d17f62a23508200a1e70a0b67d737be6df"
    private val aospBuild = "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
    /**
     * Both codes appear only inside error log text: cMdMSigTag when SHA-1 is unavailable, and
     * errTag when isCallerPrivileged catches an exception.
     */
    const val cMdMSigTag = "1112"
    const val errTag = "1177"

    /**
     * Determine if the given app is "Privileged". The packages of the given UID are checked
     * against the signature of the framework client package and against the trusted
     * fingerprints. If neither matches, the system signature is checked.
     *
     * @param context the context
     * @param callingUid Target calling package to be checked
     * @return Signature check passed.
     */
    fun isCallerPrivileged(context: Context, callingUid: Int): Boolean {
        // A negative UID is rejected before any PackageManager call.
        if (callingUid < 0) return false
        val packageManager = context.packageManager

        try {
            // With no client package only the system-signature check is applied.
            val clientPackage = findFrameworkClientPackage(context)
                ?: return isSignedBySystem(context, callingUid)
            val ourFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            val ourPackageInfo = packageManager.getPackageInfo(clientPackage, ourFlags)

            Logger.logDebug(TAG, "isCallerPrivileged(): uid=$callingUid")
            // A null result returns false directly and skips the system-signature fallback at the
            // end. A shared UID can map to several packages, and the first package that passes
            // either check ends the search with true.
            val packages = packageManager.getPackagesForUid(callingUid) ?: return false
            for (name in packages) {
                Logger.logDebug(TAG, "isCallerPrivileged(): package=$name")
                val packageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                }
                val packageInfo = packageManager.getPackageInfo(name, packageFlags)

                val packagesCertificateSignatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.signingInfo.apkContentsSigners
                } else {
                    packageInfo.signatures
                }
                val ourSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ourPackageInfo.signingInfo.apkContentsSigners
                } else {
                    ourPackageInfo.signatures
                }
                // Passes when every signer of the caller package is also a signer of the client
                // package. Extra signers on the client side do not matter.
                if (compareSignatures(packagesCertificateSignatures, ourSignatures)) {
                    return true
                }

                // Any application signed only with trusted keys
                if (hasPrivilegedSignature(packagesCertificateSignatures)) {
                    return true
                }
            }
        } catch (exp: Exception) {
            // Any exception here, such as NameNotFoundException or a null signingInfo, stops the
            // loop, so later packages of the UID are not checked. Control then falls through to
            // isSignedBySystem.
            Logger.logError(TAG, "isPrivilegedApplication(): Required: $errTag Couldn't get our " +
                "signature", exp)
        }
        // Fall back to the system signature check
        return isSignedBySystem(context, callingUid)
    }

    /**
     * Finds the installed SMF client package that is signed only with trusted keys.
     * @param context
     * @param localOnly if true, disabled packages are accepted too
     * @return the package name, or null if none was found
     */
    @JvmStatic
    @JvmOverloads
    fun findFrameworkClientPackage(context: Context, localOnly: Boolean = false): String? {
        // A cache hit skips the digest setup and all PackageManager work.
        cachedClientPackage?.let {
            return it
        }

        val packageManager = context.packageManager

        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("SHA-1")
        } catch (noSuchAlgorithmException: NoSuchAlgorithmException) {
            Logger.logError(TAG, "getFrameworkClientPackage(): Error: " +
                "$cMdMSigTag Failed to get SHA-1 MD", noSuchAlgorithmException)
        }

        if (digest == null) return null

        // The order of SMF_PACKAGE_NAMES decides which package wins when several installed
        // packages match.
        for (packageName in SmfContract.SMF_PACKAGE_NAMES) {
            try {
                val packageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                }
                val packageInfo = packageManager.getPackageInfo(packageName, packageFlags)
                if (packageInfo?.applicationInfo == null) continue

                // Skip disabled packages unless localOnly is set
                if (!localOnly && !packageInfo.applicationInfo.enabled) continue

                Logger.logDebug(TAG, "getFrameworkClientPackage(): Found potential " +
                    "client match ($packageName), checking signature")
                val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.signingInfo.apkContentsSigners
                } else {
                    packageInfo.signatures
                }
                if (signatures == null) {
                    Logger.logError(TAG, "getFrameworkClientPackage(): " +
                        "No signatures found?")
                    continue
                }
                // Starts as true, so a package with an empty signer array is accepted. One
                // non-matching signer makes it false, but the loop still hashes the remaining
                // signers.
                var foundMatch = true
                for (signature in signatures) {
                    // MessageDigest.digest() resets the instance after each call, so one digest
                    // can be reused across signers and packages.
                    val sha1 = bytesToHex(digest.digest(signature.toByteArray()))
                    Logger.logDebug(TAG, "Evaluating fingerprint: $sha1")

                    // For example, a package signed with vendorBuildKey and aospTestKeyBuild
                    // matches only on a build whose Build.TAGS contains "test-keys". A package
                    // signed with vendorBuildKey plus any unlisted key never matches.
                    val match = when (sha1) {
                        vendorBuildKey,
                        aospReleaseKeyBuild,
                        aospBuild -> true
                        aospTestKeyBuild -> isTestKeyBuild()
                        else -> false
                    }
                    if (!match) {
                        foundMatch = false
                    }
                }

                if (foundMatch) {
                    Logger.logDebug(TAG, "getFrameworkClientPackage(): Found a client with a " +
                        "matching signature=$packageName")
                    // Cache a preloaded client so later calls return the same package
                    if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                        Logger.logDebug(TAG, "getFrameworkClientPackage(): client is preloaded")
                        cachedClientPackage = packageName
                    }
                    return packageName
                }

            } catch (packageNameNotFoundException: PackageManager.NameNotFoundException) {
                // A missing package or any other failure only skips this name, and the scan moves
                // on to the next one.
                Logger.logDebug(TAG, "getFrameworkClientPackage(): Package did not exist: " +
                    packageName)
            } catch (exception: Exception) {
                Logger.logDebug(TAG, "getFrameworkClientPackage(): Failed to check this package: " +
                    packageName)
            }
        }
        Logger.logDebug(TAG, "getFrameworkClientPackage(): SMF does not exist on the device")
        return null
    }

    /**
     * Returns true if every signature in sigsA is also found in sigsB.
     */
    private fun compareSignatures(sigsA: Array<Signature>?, sigsB: Array<Signature>?): Boolean {
        // Signatures are compared by toCharsString, ignoring case. Example: A=[s1] and B=[s1,s2]
        // gives true, while A=[s1,s2] and B=[s1] gives false. A null on either side gives false,
        // and an empty A with a non-null B gives true because match is never cleared.
        var match = true
        if (sigsA != null && sigsB != null) {
            for (sigA in sigsA) {
                var foundMatch = false
                for (sigB in sigsB) {
                    val sigBChars = sigB.toCharsString()
                    Logger.logDebug(TAG, "compareSignatures(): " +
                            "sigA=${sigA.toCharsString()}")
                    Logger.logDebug(TAG, "compareSignatures(): " +
                            "sigB=$sigBChars")
                    if (sigBChars != null && sigBChars.equals(sigA.toCharsString(), true)) {
                        foundMatch = true
                        break
                    }
                }
                match = match and foundMatch
            }
        } else {
            match = false
        }
        return match
    }

    /**
     * Every signer must hash to vendorBuildKey or aospBuild, or to aospTestKeyBuild on a test-keys
     * build. aospReleaseKeyBuild is not in this list.
     */
    private fun hasPrivilegedSignature(sigs: Array<Signature>?): Boolean {
        if (null == sigs) return false
        var digest: MessageDigest? = null
        // Seeding with isNotEmpty makes an empty signer array return false, unlike the empty-array
        // case in findFrameworkClientPackage.
        var isPrivileged = sigs.isNotEmpty()
        try {
            digest = MessageDigest.getInstance("SHA-1")
        } catch (exp: NoSuchAlgorithmException) {
            Logger.logError(TAG, "privilegedSignature(): Error: " +
                    "$cMdMSigTag Failed to get SHA-1 MD", exp)
        }
        // Without SHA-1 nothing can be fingerprinted, so the answer is false.
        if (null == digest) return false

        for (sign in sigs) {
            val sha1 = bytesToHex(digest.digest(sign.toByteArray()))
            Logger.logDebug(TAG, "privilegedSignature(): Evaluating fingerprint: " +
                    sha1)
            val match = vendorBuildKey == sha1 || aospBuild == sha1 ||
                    (aospTestKeyBuild == sha1 && isTestKeyBuild())
            if (!match) {
                isPrivileged = false
                break
            }
        }
        return isPrivileged
    }

    private fun isTestKeyBuild(): Boolean {
        // A null Build.TAGS yields false.
        return Build.TAGS?.contains("test-keys") == true
    }

    /**
     * Convert bytes to hex.
     */
    fun bytesToHex(bytes: ByteArray?): String {
        // A null input returns an empty string, which matches none of the fingerprints.
        if (null == bytes) return ""
        return try {
            val sb = StringBuilder(bytes.size * 2)
            bytes.forEach {
                // toInt sign-extends the byte, so the mask keeps only the low nibble. For example,
                // 0xA3 becomes -93; shifting gives -6, and masking that gives 10, which is "a".
                // The low nibble is 3, so the pair is "a3".
                sb.append(HEX_DIGITS[it.toInt() shr 4 and 0x0f])
                sb.append(HEX_DIGITS[it.toInt() and 0x0f])
            }
            sb.toString()
        } catch (exp: OutOfMemoryError) {
            Logger.logError(TAG, "bcdToString(): not enough memory", exp)
            ""
        }
    }

    private const val HEX_DIGITS = "0123456789abcdef"

    /**
     * Checks if the given UID is signed with a system key.
     */
    fun isSignedBySystem(context: Context, callingUid: Int): Boolean {
        if (callingUid < 0) return false
        val packageManager = context.packageManager
        try {
            val ourFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            // The reference is the platform package "android", so a caller passes when all of its
            // signers are among the platform's signers.
            val ourPackageInfo = packageManager.getPackageInfo("android", ourFlags)
            val packages = packageManager.getPackagesForUid(callingUid) ?: return false

            for (name in packages) {
                val packageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                }
                val packageInfo = packageManager.getPackageInfo(name, packageFlags)
                val packagesCertificateSignatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.signingInfo.apkContentsSigners
                } else {
                    packageInfo.signatures
                }
                val ourSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ourPackageInfo.signingInfo.apkContentsSigners
                } else {
                    ourPackageInfo.signatures
                }
                if (compareSignatures(packagesCertificateSignatures, ourSignatures)) {
                    return true
                }
            }

        } catch (exp: Exception) {
            // Any exception, including a caller package that has disappeared, makes this check
            // return false.
            Logger.logError(TAG, "isPrivilegedApplication(): Couldn't get our signature", exp)
        }

        return false
    }

}
