/*
 * Gathers subscriber and device identifiers by trying a fixed list of sources per value and
 * returning the first non-empty answer, or an empty string when all of them fail. The sources are
 * the TelephonyManager (some through reflection), numbered properties from DeviceServices, values
 * cached in Preferences under the "sim" section, and raw card files read through SimCardManager.
 * Card data comes back as hex and is decoded as BCD, packed bit fields, TLV or a bit stream,
 * depending on the file. Each source's failure is caught and logged or ignored so the next one
 * still runs. The companion keeps one shared instance built under a lock, and the card accessor
 * and preferences are only created when a step first needs them.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.Telephony
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.Preferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Locale

/**
 * ignoreCache can only be set through the private constructor; when true, each Preferences step is
 * skipped and the getter moves straight to the next source. Instances built directly are separate
 * from the one held by getInstance.
 */
class SimIdentity private constructor(context: Context, ignoreCache: Boolean) {

    /**
     * Public entry point; passes ignoreCache = false, so Preferences lookups stay enabled.
     */
    constructor(context: Context) : this(context, false)

    private val appContext: Context = context.applicationContext
    private val ignoreCache: Boolean = ignoreCache
    /**
     * Created on first access, so constructing a SimIdentity never touches the card;
     * getApduAccessor is the only reader of this field.
     */
    private val apduAccessor: SimCardManager by lazy { SimCardManager.getInstance(context) }
    /**
     * Resolved on first use through getPreferences; getIccid calls Preferences.get directly
     * instead.
     */
    private val lazyPreferences: Preferences by lazy { Preferences.get(context) }
    /**
     * May be null when the service is unavailable; every use goes through ?. so a null manager
     * just makes the telephony steps yield null and fall through.
     */
    private val telephonyManager: TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    val phoneNumber: String get() {
        // Each step overwrites result and returns only when it is non-empty, so an empty string
        // from one source still lets the next one run.
        var result: String?
        // Step 1: Standard API
        result = try {
            // line1Number can throw when phone-state access is denied; the catch turns that into
            // null so the chain continues.
            telephonyManager?.line1Number
        } catch (e: Exception) {
            null
        }
        if (!result.isNullOrEmpty()) return result

        // Step 2: MDN
        try {
            // The hidden getCdmaMdn method is found by reflection and only tried when
            // hasPermissionOrCarrier allows it; a missing method throws and is ignored.
            if (SmfPackageChecker.hasPermissionOrCarrier(appContext, "android.permission.MODIFY_PHONE_STATE", true)) {
                result = telephonyManager?.javaClass?.getMethod("getCdmaMdn")?.invoke(telephonyManager) as String?
            }
        } catch (e: Exception) {
            // Ignore
        }
        if (!result.isNullOrEmpty()) return result

        // Step 3: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(1)
        if (!result.isNullOrEmpty()) return result

        // Step 4: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "cdma_nai")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 5: MDN from the CSIM file 6F44
        try {
            // This record is read as a digit count in byte 0 followed by BCD bytes.
            val raw = getApduAccessor().readFile("A0000003431002F310FFFF89020000FF", "6F44")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // Example: len 10 gives copyOfRange(1, 6), five BCD bytes and up to ten
                    // digits; an odd len such as 11 gives the same five bytes, and a record
                    // shorter than the count throws and is logged.
                    val len = bytes[0].toInt() and 0xFF
                    val bcdBytes = bytes.copyOfRange(1, (len / 2) + 1)
                    result = HexUtil.decodeBcd(bcdBytes, 0, bcdBytes.size)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        // Empty string, never null, when every source fails.
        return ""
    }

    /**
     * Same fallback pattern as phoneNumber, ending with a bit-level decode of the card file;
     * returns an empty string rather than null when nothing is found.
     */
    fun getCdmaMin(): String? {
        var result: String?

        // Step 1: getCdmaMin API
        try {
            if (SmfPackageChecker.hasPermissionOrCarrier(appContext, "android.permission.MODIFY_PHONE_STATE", true)) {
                // Reflection call guarded by the same permission check as the MDN lookup; failures
                // are logged, not ignored.
                result = telephonyManager?.javaClass?.getMethod("getCdmaMin")?.invoke(telephonyManager) as String?
                if (!result.isNullOrEmpty()) return result
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }

        // Step 2: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(35)
        if (!result.isNullOrEmpty()) return result

        // Step 3: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "cdma_msid")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 4: CSIM file 6F22
        try {
            val raw = getApduAccessor().readFile("A0000003431002F310FFFF89020000FF", "6F22")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // value takes 10 bits: all of byte 1 plus the low 2 bits of byte 2. Example:
                    // byte 1 = 0x05 and byte 2 = 0x01 give 0x105 = 261.
                    var value = bytes[1].toInt() and 0xFF
                    value = value or ((bytes[2].toInt() and 0x03) shl 8)
                    // a12 is bits 6 to 15 of the little-endian pair formed by bytes 4 and 5, again
                    // 10 bits; the shift drops the low 6 bits, which hold the single digit and the
                    // top of a3.
                    var a12 = bytes[4].toInt() and 0xFF
                    a12 = a12 or ((bytes[5].toInt() and 0xFF) shl 8)
                    a12 = a12 shr 6
                    // Bits 2 to 5 of byte 4 give one digit; values 10 to 15 are mapped to 0.
                    var stringValue3 = bytes[4].toInt() shr 2 and 0x0000000F
                    if (stringValue3 > 9) stringValue3 = 0
                    // a3 takes byte 3 plus the low 2 bits of byte 4, so a3, the single digit and
                    // a12 split bytes 3 to 5 without overlap.
                    var a3 = bytes[3].toInt() and 0xFF
                    a3 = a3 or ((bytes[4].toInt() and 0x03) shl 8)

                    // Each 10-bit field becomes three digits through decodeDigits, giving 3 + 3 +
                    // 1 + 3 = 10 digits. Fewer than six bytes makes an index throw, which is
                    // logged and leaves result as the earlier step left it.
                    var a12Str = String.format(Locale.US, "%03d", decodeDigits(value))
                    var a21Str = String.format(Locale.US, "%03d", decodeDigits(a12))
                    a21Str += String.format(Locale.US, "%d", stringValue3)
                    var a3Str = String.format(Locale.US, "%03d", decodeDigits(a3))

                    result = a12Str + a21Str + a3Str
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    fun getNai(): String? {
        var result: String?

        // Step 1: getNai API
        try {
            // Unlike the CDMA lookups, getNai is tried by reflection with no permission check; any
            // throw becomes null.
            result = telephonyManager?.javaClass?.getMethod("getNai")?.invoke(telephonyManager) as String?
        } catch (e: Exception) {
            result = null
        }
        if (!result.isNullOrEmpty()) return result

        // Step 2: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(2)
        if (!result.isNullOrEmpty()) return result

        // Step 3: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "cdma_nai")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 4: CSIM file 6F4D
        try {
            val raw = getApduAccessor().readFile("A0000003431002F310FFFF89020000FF", "6F4D")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                // decodeText returns null for any layout it cannot read, which leads to the
                // empty-string return.
                if (bytes != null) {
                    result = decodeText(bytes)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    fun getEuimid(): String? {
        // The cached value is read first but not returned early: a successful card read replaces
        // it, and it is kept only when the card gives nothing or the read fails.
        var result: String? = null

        // Step 1: Preferences, used when the card read below fails
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "euimid")
        }

        // Step 2: CSIM file 6F74
        try {
            val raw = getApduAccessor().readFile("A0000003431002F310FFFF89020000FF", "6F74")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // Reverse byte order
                    var i = 0
                    // Reverses in place, e.g. bytes 01 02 03 become 03 02 01 before hex encoding;
                    // with a single byte the loop does nothing.
                    var j = bytes.size - 1
                    while (j > i) {
                        val temp = bytes[i]
                        bytes[i] = bytes[j]
                        bytes[j] = temp
                        j--
                        i++
                    }
                    result = HexUtil.toHex(bytes)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    val carrierId: String get() {
        var result: String?

        // Step 1: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(420)
        if (!result.isNullOrEmpty()) return result

        // Step 2: ro.home.operator.carrierid
        try {
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/getprop", "ro.home.operator.carrierid"))
            try {
                // Only the first output line is read; when getprop prints nothing, readLine gives
                // null and the next step runs.
                result = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLine() }
            } finally {
                // destroy in finally ends the child process even when reading throws.
                process.destroy()
            }
        } catch (e: Exception) {
            // Ignore
        }
        if (!result.isNullOrEmpty()) return result

        // Step 3: op.carrierid
        try {
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/getprop", "op.carrierid"))
            try {
                result = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLine() }
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            // Ignore
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    val gid1: String get() {
        var result: String? = null

        // Step 1: Preferences
        if (!ignoreCache) {
            // The cached value wins here before the card is tried.
            result = getPreferences().readString("sim", "gid1")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 2: SIM EF_GID1 (0x6F3E)
        try {
            // Returned as the hex string readFile gives, with no decoding, unlike the BCD-decoded
            // identifiers.
            result = getApduAccessor().readFile("A0000000871002F310FFFF89080000FF", "6F3E")
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    fun getGid2(): String {
        var result: String? = null

        // Step 1: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "gid2")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 2: SIM EF_GID2 (0x6F3F)
        try {
            // Same as gid1, for the next file under the same application id.
            result = getApduAccessor().readFile("A0000000871002F310FFFF89080000FF", "6F3F")
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    fun getIccid(): String? {
        var result: String? = null

        // Step 1: Standard TelephonyManager
        try {
            // Below API 23 there is no inner SecurityException catch and the outer catch logs any
            // failure; from 23 a denied read becomes an empty string and the chain goes on without
            // logging.
            if (Build.VERSION.SDK_INT < 23) {
                result = telephonyManager?.simSerialNumber
            } else {
                try {
                    result = telephonyManager?.simSerialNumber
                } catch (e: SecurityException) {
                    result = ""
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        // Step 2: Preferences
        if (!ignoreCache) {
            result = Preferences.get(appContext).readString("sim", "iccid")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 3: SIM EF_ICCID
        try {
            // The whole record is BCD-decoded with no length byte, unlike the CSIM reads.
            var raw = getApduAccessor().readSimFile(0x2FE2, "3F00")
            if (!raw.isNullOrEmpty()) {
                var bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    result = HexUtil.decodeBcd(bytes, 0, bytes.size)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    val imei: String get() {
        var imei: String? = null

        try {
            // Below API 26 getImei is reached by reflection; from 26 the public property is used
            // and a SecurityException yields an empty string.
            if (Build.VERSION.SDK_INT < 26) {
                imei = telephonyManager?.javaClass?.getMethod("getImei")?.invoke(telephonyManager) as String?
            } else {
                try {
                    imei = telephonyManager?.imei
                } catch (e: SecurityException) {
                    imei = ""
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }

        if (!imei.isNullOrEmpty()) return imei

        return ""
    }

    /**
     * Appends a Luhn-style check digit to the decimal MEID from getMeidDecimal; an empty MEID is
     * returned unchanged.
     */
    fun getImeiWithCheckDigit(): String {
        var imei = getMeidDecimal()

        if (imei.isEmpty()) return imei

        // Calculate Luhn check digit
        var sum = 0
        for (i in imei.indices) {
            var digit = Character.getNumericValue(imei[i])
            // Digits at odd indices, counted from the left starting at 0, are doubled, and digit /
            // 10 + digit % 10 folds a two-digit product, so 7 becomes 14 and adds 1 + 4 = 5.
            if (i % 2 != 0) {
                digit *= 2
            }
            sum += (digit / 10) + (digit % 10)
        }

        // Add check digit
        val checkDigit = (kotlin.math.ceil(sum / 10.0) * 10).toInt() - sum
        imei += checkDigit.toString()

        return imei
    }

    val imsi: String get() {
        // Order here is Preferences, then two card locations, and TelephonyManager last.
        var imsi: String? = null

        // Step 1: Preferences
        if (!ignoreCache) {
            imsi = getPreferences().readString("sim", "lte_imsi")
            if (!imsi.isNullOrEmpty()) return imsi
        }

        // Step 2: SIM EF_LTE_IMSI (0x6F07) under USIM
        try {
            val raw = getApduAccessor().readFile("A0000000871002F310FFFF89080000FF", "6F07")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // decodeBcd starts after the first byte, and substring(1) drops the first
                    // decoded digit, so only the digits after it are kept.
                    imsi = HexUtil.decodeBcd(bytes, 1, bytes.size - 1)
                    if (!imsi.isNullOrEmpty()) {
                        imsi = imsi!!.substring(1)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!imsi.isNullOrEmpty()) return imsi

        // Step 3: SIM EF_IMSI (0x6F07) under path 3F007FFF
        try {
            // Same decode, applied to the file read by path rather than by application id.
            val raw = getApduAccessor().readSimFile(0x6F07, "3F007FFF")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    imsi = HexUtil.decodeBcd(bytes, 1, bytes.size - 1)
                    if (!imsi.isNullOrEmpty()) {
                        imsi = imsi!!.substring(1)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!imsi.isNullOrEmpty()) return imsi

        // Step 4: TelephonyManager
        imsi = if (Build.VERSION.SDK_INT >= 23) {
            try {
                telephonyManager?.subscriberId
            } catch (e: SecurityException) {
                ""
            }
        } else {
            telephonyManager?.subscriberId
        }
        if (!imsi.isNullOrEmpty()) return imsi

        return ""
    }

    val meid: String get() {
        var result: String? = null

        // API 26 and later use the meid property; older releases use deviceId.
        result = if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    telephonyManager?.meid
                } catch (e: SecurityException) {
                    ""
                }
            } else {
                telephonyManager?.deviceId
            }
        } else {
            telephonyManager?.deviceId
        }

        if (!result.isNullOrEmpty()) {
            // Only the first 14 characters are kept, e.g. a 15-character value loses its last
            // character; getMeidDecimal reads exactly these 14.
            if (result.length > 14) {
                result = result.substring(0, 14)
            }
            return result
        }

        // Fallback to device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(30)
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    /**
     * Converts the first 8 hex characters to a 10-digit decimal and characters 8 to 13 to an
     * 8-digit decimal. Example: A1000000000001 gives 2701131776 and 00000001, so
     * 270113177600000001.
     */
    fun getMeidDecimal(): String {
        val meid = meid

        if (meid.isEmpty()) return meid

        val decimal = String.format(Locale.US, "%010d", meid.substring(0, 8).toLong(16))
        return decimal + String.format(Locale.US, "%08d", meid.substring(8, 14).toLong(16))
    }

    fun getMsisdn(): String? {
        var result: String?

        // Step 1: Standard API
        try {
            // Reflection lookup; any throw, including a missing method, becomes null.
            result = telephonyManager?.javaClass?.getMethod("getMsisdn")?.invoke(telephonyManager) as String?
        } catch (e: Exception) {
            result = null
        }
        if (!result.isNullOrEmpty()) return result

        // Step 2: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "msisdn")
            if (!result.isNullOrEmpty()) return result
        }

        // Step 3: SIM EF_MSISDN (0x6F40)
        try {
            val raw = getApduAccessor().readFile("A0000000871002F310FFFF89080000FF", "6F40")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // Fields are located from the end: index = size - 14 holds a length byte, the
                    // byte after it is skipped, and len - 1 BCD bytes follow. Example: 30 bytes
                    // with len 6 at index 16 give bytes 18 to 22, up to 10 digits; records under
                    // 14 bytes give a negative index, which throws and is logged.
                    var index = bytes.size - 14
                    val len = bytes[index].toInt() and 0xFF
                    val bcd = bytes.copyOfRange(index + 2, index + len + 1)
                    result = HexUtil.decodeBcd(bcd, 0, bcd.size)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) return result

        return ""
    }

    val impi: String get() {
        var result: String?

        // Step 1: Standard API
        result = try {
            // getIsimImpi is only tried when READ_PRIVILEGED_PHONE_STATE is granted, checked with
            // hasPermission rather than hasPermissionOrCarrier.
            if (SmfPackageChecker.hasPermission(appContext, "android.permission.READ_PRIVILEGED_PHONE_STATE")) {
                telephonyManager?.javaClass?.getMethod("getIsimImpi")?.invoke(telephonyManager) as String?
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
            null
        }
        if (!result.isNullOrEmpty()) {
            // Every source's result gets the same normalisation: lowercase first, then a leading
            // sip: is removed, so SIP:User@Realm becomes user@realm.
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        // Step 2: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(678)
        if (!result.isNullOrEmpty()) {
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        // Step 3: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "isimImpi")
            if (!result.isNullOrEmpty()) {
                result = result!!.lowercase(Locale.US)
                if (result!!.startsWith("sip:")) result = result!!.substring(4)
                return result
            }
        }

        // Step 4: SIM EF_ISIM_IMPI (0x6F02)
        try {
            val raw = getApduAccessor().readFile("A0000000871004F310FFFF89080000FF", "6F02")
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    // The identity is the first TLV value tagged 128, read as UTF-8.
                    result = readTag128(bytes)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) {
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        return ""
    }

    fun getImpu(): String? {
        var result: String?

        // Step 1: Standard API
        result = try {
            if (SmfPackageChecker.hasPermission(appContext, "android.permission.READ_PRIVILEGED_PHONE_STATE")) {
                // getIsimImpu returns an array; only its first element is used, and a null or
                // empty array falls through.
                val array = telephonyManager?.javaClass?.getMethod("getIsimImpu")?.invoke(telephonyManager) as Array<*>?
                if (array != null && array.isNotEmpty()) array[0] as String? else null
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
            null
        }
        if (!result.isNullOrEmpty()) {
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        // Step 2: device service property
        result = DeviceServices.getOrCreate(appContext).getSystemProperty(679)
        if (!result.isNullOrEmpty()) {
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        // Step 3: Preferences
        if (!ignoreCache) {
            result = getPreferences().readString("sim", "impu")
            if (!result.isNullOrEmpty()) {
                result = result!!.lowercase(Locale.US)
                if (result!!.startsWith("sip:")) result = result!!.substring(4)
                return result
            }
        }

        // Step 4: SIM EF_ISIM_IMPU (0x6F04)
        try {
            // Uses readFileData rather than readFile; the result is searched for tag 128 like the
            // IMPI.
            val raw = getApduAccessor().readFileData("A0000000871004F310FFFF89080000FF", "6F04", 1)
            if (!raw.isNullOrEmpty()) {
                val bytes = HexUtil.hexStringToBytes(raw)
                if (bytes != null && bytes.isNotEmpty()) {
                    result = readTag128(bytes)
                }
            }
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
        }
        if (!result.isNullOrEmpty()) {
            result = result!!.lowercase(Locale.US)
            if (result!!.startsWith("sip:")) result = result!!.substring(4)
            return result
        }

        return ""
    }

    fun isSupportedCarrier(): Boolean {
        try {
            val imsi = imsi
            // An IMSI shorter than six characters, including the empty string, throws
            // IndexOutOfBoundsException, which is caught so the card check below decides.
            val mcc = imsi!!.substring(0, 6)
            if (mcc == "310240" || mcc == "310260") {
                return true
            }
        } catch (e: IndexOutOfBoundsException) {
        }

        // Otherwise the answer is whether selectFileByPath succeeds for that file under the
        // application id.
        return getApduAccessor().selectFileByPath(
            "A0000000871002F310FFFF89080000FF",
            "6FF1"
        )
    }

    fun readFile(aid: String): String? {
        // Passes the id to runAuthentication and returns its result unchanged.
        return getApduAccessor().runAuthentication(aid)
    }

    /**
     * Adds 111 and wraps each decimal position from 10 back to 0, so for inputs 0 to 999 each
     * digit comes out one higher, modulo ten. Examples: 0 gives 111; 9 gives 120, then 110; 999
     * gives 1110, 1100, 1000 and finally 0, printed as 000.
     */
    private fun decodeDigits(value: Int): Int {
        var result = value + 111
        if (result % 10 == 0) result -= 10
        if ((result / 10) % 10 == 0) result -= 100
        if ((result / 100) % 10 == 0) result -= 1000
        return result
    }

    /**
     * Deletes rows of the carriers table matching both the numeric PLMN and the APN name, passed
     * as bound arguments; true only when at least one row was removed, false without the
     * permission or on any exception.
     */
    private fun deleteApn(apn: String, plmn: String): Boolean {
        if (!SmfPackageChecker.hasPermissionOrCarrier(appContext, "android.permission.WRITE_APN_SETTINGS", true)) {
            return false
        }

        val resolver = appContext.contentResolver
        val uri = Telephony.Carriers.CONTENT_URI
        val where = "numeric=? AND apn = ?"

        return try {
            resolver.delete(uri, where, arrayOf(plmn, apn)) > 0
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
            false
        }
    }

    /**
     * Same match as deleteApn but only checks for rows; the cursor is closed in finally on every
     * path, including the early returns.
     */
    private fun apnExists(apn: String, plmn: String): Boolean {
        if (!SmfPackageChecker.hasPermissionOrCarrier(appContext, "android.permission.WRITE_APN_SETTINGS", true)) {
            return false
        }

        val resolver = appContext.contentResolver
        val uri = Telephony.Carriers.CONTENT_URI
        val where = "numeric=? AND apn = ?"

        var cursor: Cursor? = null
        try {
            cursor = resolver.query(uri, null, where, arrayOf(plmn, apn), null)
            if (cursor != null && cursor.getCount() > 0) {
                return true
            }
            return false
        } catch (e: Exception) {
            Logger.logException(LOG_TAG, e)
            return false
        } finally {
            cursor?.close()
        }
    }

    private fun getPreferences(): Preferences {
        return lazyPreferences
    }

    internal fun getApduAccessor(): SimCardManager {
        return apduAccessor
    }

    companion object PARSER {
        private const val RAT_EHRPD = "EHRPD"
        private const val RAT_LTE_EHRPD = "LTE|EHRPD"

        private const val INACTIVE_TIMER_KEY = "inactivetimer"

        private const val MMS_URL = "http://mms.example"
        private const val MMS_PORT = "80"
        private const val PROXY_IP = "203.0.113.7"
        private const val OAP_HOST = "oap7.example"
        private const val APN_INTERNET = "internet"
        private const val CARRIER_MAIN = "SPRINT"
        private const val CARRIER_MAIN_PREPAID = "SPRPRE"
        private const val CARRIER_PREPAID_BRAND = "BOOST"
        private const val CARRIER_MVNO_BRAND = "VIRGIN"
        private const val CODE_823 = "823"
        private const val CARRIER_WHOLESALE = "WHOLESALE"

        /**
         * Volatile so a thread reading it outside the lock in getInstance sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: SimIdentity? = null

        private const val TAG_128_A = 128
        private const val TAG_131 = 131
        private const val TAG_128_B = 128
        private const val TAG_129 = 129
        private const val TAG_130 = 130
        private const val TAG_132 = 132
        private const val TAG_133 = 133
        private const val TAG_134 = 134
        private const val TAG_135 = 135
        private const val TAG_33 = 33
        private const val TAG_66 = 66
        private const val TAG_87 = 87
        private const val IP_TYPE_IP = "IP"
        private const val IP_TYPE_IPV4V6 = "IPV4V6"
        private const val IP_TYPE_IPV6 = "IPV6"
        private const val RAT_LTE = "LTE"

        private val LOG_TAG = "SMF_${SimIdentity::class.java.simpleName}"

        fun getCachedInstance() = INSTANCE

        /**
         * get and parse below are both plain aliases of getInstance.
         */
        fun get(context: Context): SimIdentity = getInstance(context)

        fun parse(context: Context): SimIdentity = getInstance(context)

        /**
         * Double-checked: a cached instance returns without locking; otherwise the check is
         * repeated inside the lock so only one instance is built and stored. The stored instance
         * holds the application context, not the caller's.
         */
        fun getInstance(context: Context): SimIdentity {
            val cached = getCachedInstance()
            if (cached != null) return cached

            synchronized(this) {
                val cached2 = getCachedInstance()
                if (cached2 != null) return cached2
                return SimIdentity(context.applicationContext).also { INSTANCE = it }
            }
        }

        private fun checkAtLeast(dataLength: Int, requiredLength: Int): Boolean {
            return (dataLength >= requiredLength)
        }

        /**
         * Four names, matched ignoring case, map to fixed [mcc, mnc] pairs; any other name gets
         * 310 and 000.
         */
        private fun getCarrierMccMnc(carrier: String): Array<String> {
            return when {
                CARRIER_MAIN.equals(carrier, ignoreCase = true) -> arrayOf("310", "120")
                CARRIER_PREPAID_BRAND.equals(carrier, ignoreCase = true) -> arrayOf("311", "870")
                CARRIER_MVNO_BRAND.equals(carrier, ignoreCase = true) -> arrayOf("311", "490")
                CARRIER_MAIN_PREPAID.equals(carrier, ignoreCase = true) -> arrayOf("312", "530")
                else -> arrayOf("310", "000")
            }
        }

        /**
         * Maps three APN names, ignoring case, to APN type strings; any other name gets an empty
         * string.
         */
        private fun getApnType(apn: String): String {
            return when {
                "ota".equals(apn, ignoreCase = true) -> "fota"
                "pam".equals(apn, ignoreCase = true) -> "dun"
                APN_INTERNET.equals(apn, ignoreCase = true) -> "default,mms"
                else -> ""
            }
        }

        /**
         * Read Tag 128
         *
         * @param barray bytes to read
         * @return String
         */
        private fun readTag128(barray: ByteArray): String? {
            val reader = TlvReader(barray, barray.size)
            // do-while tests the current element before calling next, so the first element is
            // checked even when there is no second; the first match wins and later ones are never
            // seen.
            do {
                if (reader.getTag() == TAG_128_A) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        String(valueBytes, Charset.forName("UTF-8"))
                    } else null
                }
            } while (reader.next())
            return null
        }

        /**
         * Read Tag Item
         *
         * @param barray bytes to read
         * @param tag    input tag
         * @return String
         */
        private fun readTagString(barray: ByteArray, tag: Int): String? {
            // Same walk as readTag128, for any tag passed in.
            val reader = TlvReader(barray, barray.size)
            do {
                if (reader.getTag() == tag) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        String(valueBytes, Charset.forName("UTF-8"))
                    } else null
                }
            } while (reader.next())
            return null
        }

        /**
         * Returns the first value byte of the first tag-131 element, or 0 when the tag is absent
         * or has no value.
         */
        private fun readTag131Byte(barray: ByteArray): Byte {
            val reader = TlvReader(barray, barray.size)
            do {
                if (reader.getTag() == TAG_131) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        valueBytes[0]
                    } else 0
                }
            } while (reader.next())
            return 0
        }

        /**
         * Same walk as readTag131Byte, for tag 134.
         */
        private fun readTag134Byte(barray: ByteArray): Byte {
            val reader = TlvReader(barray, barray.size)
            do {
                if (reader.getTag() == TAG_134) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        valueBytes[0]
                    } else 0
                }
            } while (reader.next())
            return 0
        }

        /**
         * Same walk as readTag131Byte, for tag 135.
         */
        private fun readTag135Byte(barray: ByteArray): Byte {
            val reader = TlvReader(barray, barray.size)
            do {
                if (reader.getTag() == TAG_135) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        valueBytes[0]
                    } else 0
                }
            } while (reader.next())
            return 0
        }

        /**
         * Same walk as readTag131Byte, for tag 133.
         */
        private fun readTag133Byte(barray: ByteArray): Byte {
            val reader = TlvReader(barray, barray.size)
            do {
                if (reader.getTag() == TAG_133) {
                    val valueBytes = reader.getValue()
                    return if (valueBytes != null) {
                        valueBytes[0]
                    } else 0
                }
            } while (reader.next())
            return 0
        }

        // Returns the first record with encoding 0 as 8-bit text; other records are skipped
        private fun decodeText(bytes: ByteArray): String? {
            val input = BitwiseInputStream(bytes)

            try {
                // The bit budget comes from the first byte, a byte count shifted to bits, not from
                // the array length; e.g. a first byte of 5 allows 40 bits, and every read below is
                // checked against it first.
                var bitsLeft = input.readBits(8) shl 3
                if (!checkAtLeast(bitsLeft, 1)) return null

                val charSet = input.readBits(1)
                bitsLeft -= 1

                // A set flag means 11 further header bits, which are skipped.
                if (charSet == 1) {
                    if (!checkAtLeast(bitsLeft, 11)) return null
                    input.skipBits(11)
                    bitsLeft -= 11
                }

                if (!checkAtLeast(bitsLeft, 4)) return null
                // Four bits allow up to 15 records; zero records ends in null.
                val numRecords = input.readBits(4)
                bitsLeft -= 4

                for (i in 0 until numRecords) {
                    if (!checkAtLeast(bitsLeft, 4)) return null
                    val characterSet = input.readBits(4)
                    bitsLeft -= 4

                    if (!checkAtLeast(bitsLeft, 8)) return null
                    val charNum = input.readBits(8)
                    bitsLeft -= 8

                    // Encoding 0: charNum 8-bit characters are read and returned at once. Example:
                    // charNum 3 needs 24 bits left.
                    if (characterSet == 0) {
                        if (!checkAtLeast(bitsLeft, charNum shl 3)) return null
                        val text = CharArray(charNum)
                        for (n in 0 until charNum) {
                            text[n] = (input.readBits(8) and 0xFF).toChar()
                        }
                        return String(text)
                    }

                    // Any other encoding skips the text bits plus 101 more, then reads a flag, so
                    // 102 bits are checked. A set flag adds 32 skipped bits, then 4 bits are
                    // skipped before a second flag with its own optional 32 bits.
                    val bits = charNum shl 3
                    if (!checkAtLeast(bitsLeft, bits + 102)) return null
                    input.skipBits(bits + 101)
                    val firstFlag = input.readBits(1)
                    var bitsLeft2 = bitsLeft - (bits + 102)

                    if (firstFlag == 1) {
                        if (!checkAtLeast(bitsLeft2, 32)) return null
                        input.skipBits(32)
                        bitsLeft2 -= 32
                    }

                    if (!checkAtLeast(bitsLeft2, 5)) return null
                    input.skipBits(4)
                    bitsLeft2 -= 4
                    val secondFlag = input.readBits(1)
                    bitsLeft = bitsLeft2 - 1

                    if (secondFlag == 1) {
                        if (!checkAtLeast(bitsLeft, 32)) return null
                        input.skipBits(32)
                        bitsLeft -= 32
                    }
                }
            } catch (ex: Exception) {
                // fallthrough, return null
            }

            // Reached when no encoding-0 record exists or a read throws.
            return null
        }
    }
}
