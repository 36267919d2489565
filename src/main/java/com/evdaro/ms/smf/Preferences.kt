/*
 * Persists the library's settings and cached data as strings across eight private
 * SharedPreferences files, with typed getters and setters layered over one pair of helpers. Every
 * typed accessor goes through readString or writeString, which pick the file by its name and run
 * values of listed keys or key prefixes through HexUtil before storing and after reading. Numbers
 * and booleans are stored as text and parsed on read, with sentinel results for missing or
 * unparseable values. One instance is shared process-wide through the companion's get, and the
 * helpers synchronize on it.
 */
package com.evdaro.ms.smf

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.evdaro.ms.smf.internal.util.HexUtil
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get; it opens all eight files once, up
 * front.
 */
class Preferences private constructor(context: Context) {
    /**
     * Holds the application context weakly; once it is cleared, readString returns "" and
     * writeString does nothing, and it is the context handed to HexUtil for secure keys.
     */
    internal var contextRef: WeakReference<Context?>? =
        WeakReference<Context?>(context.applicationContext)
    /**
     * Each file handle is fetched once here; readString and writeString map the file-name
     * constants onto these fields.
     */
    private val degPrefs // DEG information
            : SharedPreferences =
        context.getSharedPreferences(DEG_PREFS_FILE, Context.MODE_PRIVATE)
    private val privatePrefs: SharedPreferences // Temporary information
            = context.getSharedPreferences(PRIVATE_PREFS_FILE, Context.MODE_PRIVATE)
    private val pushPrefs: SharedPreferences // Push Information
            = context.getSharedPreferences(PUSH_PREFS_FILE, Context.MODE_PRIVATE)
    private val smfPrefs: SharedPreferences // SMF information
            = context.getSharedPreferences(SMF_PREFS_FILE, Context.MODE_PRIVATE)
    private val conPrefs: SharedPreferences // Lock Package information
            = context.getSharedPreferences(CON_PREFS_FILE, Context.MODE_PRIVATE)
    private val lockoutPrefs: SharedPreferences // Lockout information
            = context.getSharedPreferences(LOCKOUT_PREFS_FILE, Context.MODE_PRIVATE)
    private val cachingPrefs: SharedPreferences // Query caching information
            = context.getSharedPreferences(CACHING_PREFS_FILE, Context.MODE_PRIVATE)
    private val simPrefs: SharedPreferences // Sim Information
            = context.getSharedPreferences(SIM_PREFS_FILE, Context.MODE_PRIVATE)

    // DEG Preferences

    var token: String?
        get() = readString(DEG_PREFS_FILE, DEG_TOKEN_KEY)
        set(token) {
            // The token key is in SECURE_KEYS, so writeString encodes the value before storing it
            // and the getter decodes it on read.
            writeString(DEG_PREFS_FILE, DEG_TOKEN_KEY, token)
        }

    /**
     * Both times are stored as the given strings under secure keys; tokenIssued and tokenExpires
     * later parse them as Long, so non-numeric text reads back as Long.MIN_VALUE.
     */
    fun setTokenTimes(issued: String?, expires: String?) {
        writeString(DEG_PREFS_FILE, DEG_TOKEN_ISSUED_KEY, issued)
        writeString(DEG_PREFS_FILE, DEG_TOKEN_EXPIRES_KEY, expires)
    }

    /**
     * The key is the prefix plus name, e.g. "login" gives "deg_service_issued_login", which
     * matches a secure prefix and is decoded; the result is Long.MIN_VALUE when absent.
     */
    fun getServiceIssued(name: String): Long {
        return readLong(DEG_PREFS_FILE, DEG_SERVICE_ISSUED_PREFIX + name)
    }

    fun getAuHostname(): String {
        val hostname = readString(DEG_PREFS_FILE, DEG_AU_HOSTNAME_KEY)
        // An empty stored hostname, whether never set or read after the context was cleared, falls
        // back to a built-in default.
        return if (hostname.isEmpty()) "https://deg-gateway.example/DEGDROIDInterface" else hostname
    }

    /**
     * Returns Long.MIN_VALUE when nothing is stored or the text is not a number, as does
     * tokenExpires.
     */
    val tokenIssued: Long get() {
        return readLong(DEG_PREFS_FILE, DEG_TOKEN_ISSUED_KEY)
    }

    val tokenExpires: Long get() {
        return readLong(DEG_PREFS_FILE, DEG_TOKEN_EXPIRES_KEY)
    }

    val serverUrl: String
        get() {
            val url = readString(SMF_PREFS_FILE, SERVER_URL_KEY)
            // Empty means unset here, so an empty server URL cannot be configured; it always
            // becomes the built-in default.
            return if (url.isEmpty()) "https://device-services.example" else url
        }

    /**
     * STORED_KEY is not in SECURE_KEYS, so the value is written as given.
     */
    fun setStoredKey(value: String?) {
        writeString(PRIVATE_PREFS_FILE, STORED_KEY, value)
    }

    val quvPath: String
        get() {
            val path = readString(SMF_PREFS_FILE, QUV_PATH_KEY)
            // An empty stored path falls back to a fixed default path.
            return if (path.isEmpty()) "/quv" else path
        }

    fun hasLockPackage(): Boolean {
        val hasPackage = readString(CON_PREFS_FILE, LOCK_PACKAGE_KEY)
        // False both when nothing is stored and when the context reference is gone, since
        // readString then returns "".
        return hasPackage.length > 0
    }

    val lockPackage: String
        get() = readString(CON_PREFS_FILE, LOCK_PACKAGE_KEY)

    val lockPackageSignature: String
        get() = readString(CON_PREFS_FILE, LOCK_PACKAGE_SIGNATURE_KEY)
    /**
     * True only when the stored text equals "true" ignoring case; missing or other text gives
     * false.
     */
    val isLockPackageState: Boolean
        get() = readBoolean(CON_PREFS_FILE, LOCK_PACKAGE_STATE_KEY)

    val prevProxy: JSONObject?
        get() {
            val proxy = readString(CON_PREFS_FILE, PREV_PROXY_KEY)
            var proxyJson: JSONObject? = null
            try {
                // An empty stored string also throws here, so both this getter and
                // lockPackageProxy return null when nothing is stored as well as when the text is
                // not a JSON object.
                proxyJson = JSONObject(proxy)
            } catch (e: JSONException) { /* invalid json */
            }
            return proxyJson
        }

    val lockPackageProxy: JSONObject?
        get() {
            val proxy = readString(CON_PREFS_FILE, LOCK_PACKAGE_PROXY_KEY)
            var proxyJson: JSONObject? = null
            try {
                proxyJson = JSONObject(proxy)
            } catch (e: JSONException) { /* invalid json */
            }
            return proxyJson
        }

    fun setUnlockTime(time: String?) {
        // The unlock key is not secure, so the time string is stored as given.
        writeString(LOCKOUT_PREFS_FILE, UNLOCK_TIME_KEY, time)
    }

    // Json Caching methods


    fun getCachedJson(key: String): JSONObject? {
        // Keys starting with "cache_" are decoded by readString; other caching keys are read as
        // stored. The result is null when absent or not a JSON object.
        val json = readString(CACHING_PREFS_FILE, key)
        var ret: JSONObject? = null
        try {
            ret = JSONObject(json)
        } catch (e: JSONException) { /* invalid json */
        }
        return ret
    }

    fun putCachedJson(key: String, response: JSONObject?) {
        if (response != null) {
            // The response is serialized with toString and read back by getCachedJson.
            writeString(CACHING_PREFS_FILE, key, response.toString())
        } else {
            // A null response passes null on to writeString; for keys that are not encoded,
            // putString with null removes the entry.
            writeString(CACHING_PREFS_FILE, key, null)
        }
    }

    /**
     * These expose the raw files; writes made through them skip writeString's encoding, yet
     * readString still runs any value under a secure key through HexUtil.decrypt.
     */
    fun getDegPrefs(): SharedPreferences = degPrefs
    fun getPushPrefs(): SharedPreferences = pushPrefs
    fun getSmfPrefs(): SharedPreferences = smfPrefs
    fun getLockoutPrefs(): SharedPreferences = lockoutPrefs
    fun getCachingPrefs(): SharedPreferences = cachingPrefs
    fun getSimPrefs(): SharedPreferences = simPrefs

    fun hasStoredKey(): Boolean {
        // Reads privatePrefs directly rather than through readString, so it answers even after the
        // context reference is cleared; null or empty means no key.
        val encryptionKey = privatePrefs.getString(STORED_KEY, "")
        return encryptionKey != null && encryptionKey.isNotEmpty()
    }

    /************************************/
    // READ/WRITE HELPERS & SINGLETON HANDLING
    /************************************/
    @Synchronized
    internal fun readBoolean(prefName: String, key: String): Boolean {
        val value = readString(prefName, key)
        // Kotlin's toBoolean accepts only "true" ignoring case, so "1" or "yes" read as false.
        return value.isNotEmpty() && value.toBoolean()
    }

    @Synchronized
    private fun readInt(prefName: String, key: String): Int {
        val value = readString(prefName, key)
        if (value.isEmpty()) {
            // Int.MIN_VALUE stands for both missing and unparseable values, e.g. "12a" also yields
            // Int.MIN_VALUE, so callers cannot tell the two apart.
            return Int.MIN_VALUE
        }
        try {
            return value.toInt()
        } catch (ignore: NumberFormatException) {
        }
        return Int.MIN_VALUE
    }

    @Synchronized
    private fun readLong(prefName: String, key: String): Long {
        // Same sentinel scheme as readInt, with Long.MIN_VALUE.
        val value = readString(prefName, key)
        if (value.isEmpty()) {
            return Long.MIN_VALUE
        }
        try {
            return value.toLong()
        } catch (e: NumberFormatException) {
        }
        return Long.MIN_VALUE
    }

    @Synchronized
    fun readString(prefName: String, key: String): String {
        // Returns "" when the application context is gone, before touching any file.
        val context = contextRef?.get() ?: return ""
        var value = ""
        // An unknown file name leaves value as "" instead of throwing, unlike writeString; the
        // casts hold because the default passed to getString is non-null.
        when (prefName) {
            PRIVATE_PREFS_FILE -> value = privatePrefs.getString(key, "") as String
            CON_PREFS_FILE -> value = conPrefs.getString(key, "") as String
            DEG_PREFS_FILE -> value = degPrefs.getString(key, "") as String
            SIM_PREFS_FILE -> value = simPrefs.getString(key, "") as String
            SMF_PREFS_FILE -> value = smfPrefs.getString(key, "") as String
            PUSH_PREFS_FILE -> value = pushPrefs.getString(key, "") as String
            LOCKOUT_PREFS_FILE -> value = lockoutPrefs.getString(key, "") as String
            CACHING_PREFS_FILE -> value = cachingPrefs.getString(key, "") as String
        }
        // For secure keys, a non-empty stored value that decodes to empty is overwritten with ""
        // through writeString, which encodes that "" again, and "" is returned; the nested call is
        // allowed because the monitor is reentrant.
        if (SECURE_KEYS.contains(key) || isSecurePrefixed(key)) {
            val decodedValue = HexUtil.decrypt(context, value)
            if (decodedValue.isEmpty() && value.isNotEmpty()) {
                // stored value could not be decoded, so clear it
                writeString(prefName, key, "")
            }
            value = decodedValue
        }
        return value
    }

    @Synchronized
    fun writeString(prefName: String, key: String, value: String?) {
        // Returns silently when the context is gone or the key is empty, so neither case reaches
        // the unknown-file check below.
        val context = contextRef?.get() ?: return
        if (key.isEmpty()) return
        var encodedValue = value
        // Encoding happens before the file is chosen, so the same key is encoded in any file it is
        // written to.
        if (SECURE_KEYS.contains(key) || isSecurePrefixed(key)) {
            encodedValue = HexUtil.encrypt(context, value)
        }
        var editor: SharedPreferences.Editor? = null
        when (prefName) {
            PRIVATE_PREFS_FILE -> editor = privatePrefs.edit()
            CON_PREFS_FILE -> editor = conPrefs.edit()
            DEG_PREFS_FILE -> editor = degPrefs.edit()
            SIM_PREFS_FILE -> editor = simPrefs.edit()
            SMF_PREFS_FILE -> editor = smfPrefs.edit()
            PUSH_PREFS_FILE -> editor = pushPrefs.edit()
            LOCKOUT_PREFS_FILE -> editor = lockoutPrefs.edit()
            CACHING_PREFS_FILE -> editor = cachingPrefs.edit()
        }
        if (editor != null) {
            editor.putString(key, encodedValue)
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // following readString sees the new value.
            editor.apply()
        } else {
            throw IllegalArgumentException("Could not find preferences for: $prefName")
        }
    }

    companion object {
        // DEG preference keys
        private const val DEG_AU_HOSTNAME_KEY = "deg_au_hostname"
        private const val DEG_SC_HOSTNAME_KEY = "deg_sc_hostname"
        private const val DEG_TOKEN_KEY = "deg_token"
        private const val DEG_IMSI_KEY = "deg_imsi"
        private const val DEG_MDN_KEY = "deg_mdn"
        private const val DEG_TOKEN_ISSUED_KEY = "deg_token_issued"
        private const val DEG_TOKEN_EXPIRES_KEY = "deg_token_expires"
        private const val DEG_SERVICE_RESPONSE_PREFIX = "deg_service_response_"
        private const val DEG_SERVICE_ISSUED_PREFIX = "deg_service_issued_"


        // SMF preference keys
        private const val SERVER_URL_KEY = "server_url"
        private const val PUSH_SERVER_URL_KEY = "push_server_url"
        private const val QUV_PATH_KEY = "quv_path"


        private const val RATE_LIMITING_KEY = "rate_limiting"
        private const val LOCK_PACKAGE_KEY = "lock_package"
        private const val LOCK_PACKAGE_SIGNATURE_KEY = "lock_package_signature"
        private const val LOCK_PACKAGE_STATE_KEY = "lock_package_state"
        private const val ORIG_EXCLUSION_LIST_KEY = "orig_exclusion_list"
        private const val PREV_PROXY_KEY = "prev_proxy"
        private const val LOCK_PACKAGE_PROXY_KEY = "lock_package_proxy"
        private const val STORED_KEY = "stored_key"
        private const val UNLOCK_TIME_KEY = "unlock_time"

        // All preference file names
        private const val DEG_PREFS_FILE = "deg"
        private const val PUSH_PREFS_FILE = "push"
        private const val PRIVATE_PREFS_FILE = "private"
        private const val SMF_PREFS_FILE = "smf"
        private const val CON_PREFS_FILE = "con"
        private const val LOCKOUT_PREFS_FILE = "lockout"
        private const val CACHING_PREFS_FILE = "caching"
        private const val SIM_PREFS_FILE = "sim"

        // GCM preference keys
        private const val GCM_REGISTRATION_ID_KEY = "gcm_registration_id"
        private const val GCM_APP_VERSION_KEY = "gcm_app_version"
        private const val GCM_LOCALE_KEY = "gcm_locale"
        private const val GCM_PROFILE_CHECKSUM_KEY = "gcm_profile_checksum"
        private const val GCM_REPORTED_DEVICE_ID_KEY = "gcm_reported_device_id"
        private const val GCM_REPORTED_DEVICE_MDN_KEY = "gcm_reported_device_mdn"
        private const val QUV_CONTEXT_ID_KEY = "quv_context_id"
        private const val GCM_EVENT_CHANGE_KEY = "gcm_event_change"

        // SIM keys
        private const val ISIM_IMPI_KEY = "isimImpi"
        private const val LTE_IMSI_KEY = "lte_imsi"
        private const val MSISDN_KEY = "msisdn"
        private const val XP_KEY = "xp"
        private const val SUB_ID_KEY = "sub_id"
        private const val EUIMID_KEY = "euimid"
        private const val CDMA_NAI_KEY = "cdma_nai"
        private const val CDMA_NAI_ALT_KEY = "cdma_nai"
        private const val CDMA_MSID_KEY = "cdma_msid"
        private const val IMPU_KEY = "impu"
        private const val GID1_KEY = "gid1"
        private const val GID2_KEY = "gid2"
        private const val ICCID_KEY = "iccid"

        // secure keys and prefixes, stored encoded
        private val SECURE_KEYS = ArrayList<String>()
        private val SECURE_PREFIXES = ArrayList<String>()

        /**
         * Volatile so the unlocked first read in get sees a fully constructed instance.
         */
        @Volatile
        private var instance: Preferences? = null

        /**
         * The fast path reads instance without locking; the second check inside the lock stops
         * racing threads from building two instances. The first caller's context, reduced to its
         * application context, is what every later caller shares.
         */
        fun get(context: Context): Preferences {
            val preferences = instance
            if (preferences == null) {
                return synchronized(this) {
                    var created = instance
                    if (created == null) {
                        created = Preferences(context)
                        val current = instance
                        current?.contextRef = WeakReference(
                            context
                        )
                        instance = created
                    }
                    created
                }
            }
            return preferences
        }

        /**
         * On API 28 and above the long version code is truncated to Int, otherwise the older
         * versionCode field is used; any exception yields -1.
         */
        private fun getAppVersion(context: Context): Int {
            return try {
                val info = context.packageManager
                    .getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toInt()
                } else {
                    info.versionCode
                }
            } catch (e: Exception) {
                -1
            }
        }

        /**
         * Matches when the key starts with any listed prefix, e.g. "cache_user" matches "cache_";
         * null or empty keys return false.
         */
        private fun isSecurePrefixed(key: String?): Boolean {
            if (key?.isEmpty() == true) return false
            for (prefix in SECURE_PREFIXES) {
                if (key != null && key.startsWith(prefix)) return true
            }
            return false
        }

        /**
         * Runs once when the companion is first loaded, which happens before get can construct an
         * instance, so the lists are filled before any read or write.
         */
        init {
            // Secure keys and prefixes (values are always stored encoded)
            SECURE_KEYS.add(GCM_REGISTRATION_ID_KEY)
            SECURE_KEYS.add(GCM_REPORTED_DEVICE_ID_KEY)
            SECURE_KEYS.add(GCM_REPORTED_DEVICE_MDN_KEY)
            SECURE_KEYS.add(QUV_CONTEXT_ID_KEY)
            SECURE_KEYS.add(DEG_IMSI_KEY)
            SECURE_KEYS.add(DEG_MDN_KEY)
            SECURE_KEYS.add(DEG_TOKEN_KEY)
            SECURE_KEYS.add(DEG_TOKEN_ISSUED_KEY)
            SECURE_KEYS.add(DEG_TOKEN_EXPIRES_KEY)
            SECURE_KEYS.add("cdma_nai")
            SECURE_KEYS.add("cdma_msid")
            SECURE_KEYS.add(CDMA_NAI_ALT_KEY)
            SECURE_KEYS.add(EUIMID_KEY)
            SECURE_KEYS.add(GID1_KEY)
            SECURE_KEYS.add(GID2_KEY)
            SECURE_KEYS.add(ICCID_KEY)
            SECURE_KEYS.add(LTE_IMSI_KEY)
            SECURE_KEYS.add(MSISDN_KEY)
            SECURE_KEYS.add(ISIM_IMPI_KEY)
            SECURE_KEYS.add(IMPU_KEY)
            SECURE_PREFIXES.add(DEG_SERVICE_RESPONSE_PREFIX)
            SECURE_PREFIXES.add(DEG_SERVICE_ISSUED_PREFIX)
            SECURE_PREFIXES.add("cache_")
        }
    }
}
