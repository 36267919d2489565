package com.evdaro.ms.smf.device

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.telecom.TelecomManager

private const val sprintOperatorCode = "310240"
private const val sprintGid1Prefix = "6230"

/**
 * Operator codes accepted by [isWhiteListedDevice]
 */
private val whiteListedOperators = arrayOf(
    "310120",
    "310260",
    sprintOperatorCode,
    "311490",
    "311870",
    "312530",
    "310000"
)

/**
 * Operator codes of legacy sprint devices
 */
private val legacySprintOperators = arrayOf(
    "310120",
    "311490",
    "311870",
    "312530",
    "310000"
)

/**
 * Gid1 prefixes that mark a device as an MVNO device
 */
private val mvnoGid1Prefixes = arrayOf("000002", sprintGid1Prefix, "000003", "000004", "000006", "1A53")

/**
 * Checks if the device is a handset that supports posting the calling plus setting
 *
 * @param context the [Context]
 */
fun doesDeviceSupportCallingPlus(context: Context?): Boolean {
    if (context == null) {
        return false
    }
    val allowedHandsets = context.resources.getStringArray(R.array.sprint_smf_cp_models)
    val device = "${Build.MANUFACTURER}|${Build.MODEL}"
    for(handset in allowedHandsets) {
        // The bar is escaped because this split takes a regular expression, and trailing empty
        // parts are dropped before the halves are read.
        val splittedHandset = handset.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // each entry has the form "manufacturer|model"
        val (manufacturer, model) = splittedHandset
        // Both the manufacturer and the model must match, ignoring case, and the first matching
        // entry ends the search.
        if(Build.MANUFACTURER.equals(splittedHandset[0], ignoreCase = true) && Build.MODEL.equals(splittedHandset[1], ignoreCase = true)) {
            return true
        }
    }
    return false
}

/**
 * Checks if the device needs no touch wifi calling setup
 *
 * @param context the [Context]
 */
fun doesDeviceNeedNoTouchWifiCalling(context: Context?): Boolean {
    if (context == null) {
        return false
    }
    val allowedHandsets = context.resources.getStringArray(R.array.wfc_no_touch_models)
    val device = "${Build.MANUFACTURER}|${Build.MODEL}"
    for(handset in allowedHandsets) {
        val splittedHandset = handset.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // each entry has the form "manufacturer|model"
        val (manufacturer, model) = splittedHandset
        if(Build.MANUFACTURER.equals(splittedHandset[0], ignoreCase = true) && Build.MODEL.equals(splittedHandset[1], ignoreCase = true)) {
            return true
        }
    }
    return false
}

/**
 * Checks if the device is a sprint supported device
 *
 * @param context the [Context]
 */
@Deprecated("has been replaced with isWhiteListedDevice")
fun isSprintDevice(context: Context, token: OAuthToken): Boolean
{
    val telecomManager = TelecomManager.get(context.applicationContext)
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val telMccMnc: String? = telephonyManager?.networkOperator
    // The network operator reported by telephony is checked first, and the resource configuration
    // is checked after it.
    for (code in legacySprintOperators) {
        if (code == telMccMnc) {
            return true
        }
        // sprint operator code combined with a sprint gid1 prefix
        val gid1 = telecomManager.getGid1(token)?.uppercase()
        // Gid1 is upper-cased and then compared ignoring case, so "6230ab" and "6230AB" both match
        // the prefix.
        if (telMccMnc == sprintOperatorCode && gid1 != null && gid1.startsWith(sprintGid1Prefix, ignoreCase = true)) {
            return true
        }
    }

    // check the mcc/mnc of the resource configuration
    val config = context.resources.configuration
    // The mcc and mnc are joined as decimal numbers, e.g. mcc 310 and mnc 120 give "310120".
    val networkOperator = "${config.mcc}${config.mnc}"
    for (code in legacySprintOperators) {
        if (code == networkOperator) {
            return true
        }
    }

    // check for configuration operator = sprintCode and a gid1 with the sprint prefix
    val gid1 = telecomManager.getGid1(token)?.uppercase()
    // If no listed code matched, the configuration code must be the sprint code and gid1 must
    // begin with the sprint prefix.
    return (networkOperator == sprintOperatorCode && gid1 != null && gid1.startsWith(sprintGid1Prefix, ignoreCase = true))
}

@Deprecated("")
fun isWhiteListedDevice(context: Context, token: OAuthToken): Boolean
{
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val telMccMnc: String? = telephonyManager?.networkOperator
    // A null operator from a missing telephony service never equals a listed code, so only the
    // configuration check can then succeed.
    for (code in whiteListedOperators) {
        if (code == telMccMnc) {
            return true
        }
    }

    // check the mcc/mnc of the resource configuration
    val config = context.resources.configuration
    val networkOperator = "${config.mcc}${config.mnc}"
    for (code in whiteListedOperators) {
        if (code == networkOperator) {
            return true
        }
    }

    return false
}

/**
 * @return true if the gid1 starts with one of the MVNO prefixes,
 * false otherwise
 */
@Deprecated("")
fun isMvnoDevice(context: Context, token: OAuthToken):Boolean
{
    val telecomManager = TelecomManager.get(context.applicationContext)
    val gid1 = telecomManager.getGid1(token)?.uppercase()
    return try {
        // mvno = if gid1 is not null or empty and starts with one of mvnoGid1Prefixes
        !gid1.isNullOrEmpty() && mvnoGid1Prefixes.any { prefix -> gid1.startsWith(prefix, ignoreCase = true) }
    } catch (ex: IndexOutOfBoundsException) {
        false // assume non-mvno on failure
    }
}

/**
 * Checks if the device is a legacy sprint device
 *
 * @param context the [Context]
 */
@Deprecated("")
fun isLegacySprintDevice(context: Context, token: OAuthToken): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val telMccMnc = telephonyManager?.networkOperator
    // A null operator is never in the array, so this returns false when telephony is unavailable.
    return telMccMnc in legacySprintOperators
}

/**
 * Checks if gid1 starts with 000001
 */
fun isLegacySprintBranded(context: Context, token: OAuthToken): Boolean {
    val telecomManager = TelecomManager.get(context.applicationContext)
    val gid1 = telecomManager.getGid1(token)?.uppercase()
    // A missing gid1 counts as not branded.
    return gid1?.startsWith("000001", ignoreCase = true) ?: false
}

/**
 * Checks if device Id represents a MEID
 */
fun isMeid(deviceId: String): Boolean {
    // This needs exactly 14 characters, all hex digits in either case.
    return !"[^a-fA-F\\d]".toRegex().containsMatchIn(deviceId) && deviceId.length == 14
}

/**
 * Checks if device Id represents an IMEI
 */
fun isImei(deviceId: String): Boolean {
    // This needs exactly 15 decimal digits.
    return !"[^\\d]".toRegex().containsMatchIn(deviceId) && deviceId.length == 15
}

/**
 * Parses out the MDN from the [mdn] and validates it as an MDN
 * Returns an empty string if the MDN is null or empty, contains no digits,
 * does not consist of 10 digits or 11 digits starting with 1, or starts with 000.
 *
 * If the MDN has 11 digits then the leading 1 is stripped away leaving 10 digits.
 */
internal fun parseMdn(mdn: String?): String {
    // Any character other than a digit, space, bracket, dash or plus rejects the input.
    if (mdn.isNullOrEmpty() || mdn.contains("[^()\\-+\\s\\d]".toRegex())) {
        return ""
    }
    // All separators are removed, e.g. "+1 (555) 123-4567" becomes "15551234567".
    var mdnDigits = mdn.replace("[^\\d]".toRegex(), "")
    if (mdnDigits.isEmpty()) {
        return ""
    }
    if (mdnDigits.length < 10 || mdnDigits.length > 11) {
        return ""
    }
    if (mdnDigits.length == 11) {
        if (mdnDigits[0] != '1') {
            return ""
        }

        // The leading 1 is dropped, e.g. "15551234567" becomes "5551234567".
        mdnDigits = mdnDigits.substring(1)

    }
    // This check runs after stripping, so it applies to the final 10 digits.
    if (mdnDigits.startsWith("000")) {
        return ""
    }
    return mdnDigits
}
