/*
 * Exposes a fixed set of settings kept by the shared Preferences object: sizes of several
 * preference files, environment choices, the lockout unlock time, rate limiting and cached JSON
 * responses. Getters and setters translate between public integer or Date values and the strings
 * Preferences stores, so each environment maps to a fixed set of URLs and each date to
 * minute-precision text. The clear methods first commit an emptied editor for a group, then delete
 * that group's XML file in the shared_prefs folder of the app data directory. A single instance is
 * created lazily through get and reused afterwards.
 */
package com.evdaro.ms.smf

import android.content.Context
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Construction is private, so instances come only from get in the companion, which hands out one
 * shared instance.
 */
class PublicPreferences private constructor(context: Context) {
    /**
     * Every member below reads or writes through this object; the class holds no settings of its
     * own.
     */
    private val preferences: Preferences = Preferences.get(context)

    /**
     * Byte length of deg.xml in the shared_prefs folder beside filesDir. It is 0 when the
     * reference yields no context, when any step of the path is null, or when the file does not
     * exist.
     */
    val degPreferencesSize: Long
        get() = preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    val f = File(
                            absolutePath +
                                    File.separator +
                                    "shared_prefs" +
                                    File.separator +
                                    "deg.xml")
                    if (f.exists()) f.length() else 0
                } ?: 0

    /**
     * Same lookup as degPreferencesSize, for sim.xml.
     */
    val simPreferencesSize: Long
        get() = preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    val f = File(
                            absolutePath +
                                    File.separator +
                                    "shared_prefs" +
                                    File.separator +
                                    "sim.xml")
                    if (f.exists()) f.length() else 0
                } ?: 0

    /**
     * Same lookup as degPreferencesSize, for push.xml.
     */
    val pushPreferencesSize: Long
        get() = preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    val f = File(
                            absolutePath +
                                    File.separator +
                                    "shared_prefs" +
                                    File.separator +
                                    "push.xml")
                    if (f.exists()) f.length() else 0
                } ?: 0

    /**
     * Same result as the other size getters, for smf.xml, written with early returns; a missing
     * context gives 0 before any path is built.
     */
    val smfPreferencesSize: Long
        get() {
            val context = preferences.contextRef?.get() ?: return 0
            val path = context.filesDir?.parentFile?.absolutePath ?: ""
            val f = File(
                    path +
                            File.separator +
                            "shared_prefs" +
                            File.separator +
                            "smf.xml")
            return if (f.exists()) f.length() else 0
        }

    /**
     * Same lookup as degPreferencesSize, for con.xml.
     */
    val conPreferencesSize: Long
        get() = preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    val f = File(
                            absolutePath +
                                    File.separator +
                                    "shared_prefs" +
                                    File.separator +
                                    "con.xml")
                    if (f.exists()) f.length() else 0
                } ?: 0

    val proxyLockPackage: String?
        get() = preferences.lockPackage

    val proxyLockState: Boolean
        get() = preferences.isLockPackageState

    /**
     * Reports ENVIRONMENT_DEG_LAB only when the stored au hostname exactly equals the lab URL. Any
     * other value, including none, reads as ENVIRONMENT_DEG_PRODUCTION.
     */
    var degEnvironment: Int
        get() {
            val url = preferences.getAuHostname()
            return if ("https://degi.deg-lab.example/DEGDROIDInterface" == url) ENVIRONMENT_DEG_LAB else ENVIRONMENT_DEG_PRODUCTION
        }
        /**
         * Synchronized, so one thread at a time writes the au and sc hostnames as a pair. Any
         * value other than ENVIRONMENT_DEG_LAB, for example 5, selects the production hosts.
         */
        @Synchronized set(environment) {
            val auUrl: String
            val scUrl: String

            if (environment != ENVIRONMENT_DEG_LAB) {
                auUrl = "https://degi.deg.example/DEGDROIDInterface"
                scUrl = "https://degn.deg.example/DEGDROIDInterface"
            } else {
                auUrl = "https://degi.deg-lab.example/DEGDROIDInterface"
                scUrl = "https://degn.deg-lab.example/DEGDROIDInterface"
            }

            preferences.writeString("deg", "deg_au_hostname", auUrl)
            preferences.writeString("deg", "deg_sc_hostname", scUrl)
        }

    /**
     * Maps the stored server URL back to an ENVIRONMENT_* value; an unknown or missing URL reads
     * as ENVIRONMENT_PRODUCTION.
     */
    var serverEnvironment: Int
        get() {
            return when (preferences.serverUrl) {
                "https://deviceesb.ort.example" -> ENVIRONMENT_ORT
                "https://deviceesb.rtb1.example" -> ENVIRONMENT_RTB1
                "https://deviceesb.rtb2.example" -> ENVIRONMENT_RTB2
                "https://deviceesb.systest.example" -> ENVIRONMENT_QA
                "https://deviceesb-dev.example" -> ENVIRONMENT_DEVELOPMENT
                "https://deviceservices.example" -> ENVIRONMENT_STAGING
                else -> ENVIRONMENT_PRODUCTION
            }
        }
        set(environment) {
            var pushUrl: String
            val serverUrl: String
            val path: String

            // Every branch assigns all three values, so the writes below always have a server URL,
            // a push URL and a path. Only the staging and fallback branches use a push URL that
            // differs from the server URL.
            when (environment) {
                ENVIRONMENT_ORT -> {
                    serverUrl = "https://deviceesb.ort.example"
                    pushUrl = serverUrl
                    path = "/quv"

                }
                ENVIRONMENT_RTB1 -> {
                    serverUrl = "https://deviceesb.rtb1.example"
                    pushUrl = serverUrl
                    path = "/quv"
                }
                ENVIRONMENT_RTB2 -> {
                    serverUrl = "https://deviceesb.rtb2.example"
                    pushUrl = serverUrl
                    path = "/quv"
                }

                ENVIRONMENT_QA -> {
                    serverUrl = "https://deviceesb.systest.example"
                    pushUrl = serverUrl
                    path = "/quv"
                }

                ENVIRONMENT_DEVELOPMENT -> {
                    serverUrl = "https://deviceesb-dev.example"
                    pushUrl = serverUrl
                    path = "/quv"
                }

                ENVIRONMENT_STAGING -> {
                    serverUrl = "https://deviceservices.example"
                    pushUrl = "https://deviceesb.example"
                    path = "/qvu"
                }
                else -> {
                    // Any unlisted value, for example ENVIRONMENT_PRODUCTION or 42, lands here.
                    // This server URL is not among the getter's cases, so it reads back as
                    // ENVIRONMENT_PRODUCTION.
                    serverUrl = "https://device-services.example"
                    pushUrl = "https://deviceesb.example"
                    path = "/quv"
                }
            }

            preferences.writeString("smf", "server_url", serverUrl)
            preferences.writeString("smf", "push_server_url", pushUrl)
            preferences.writeString("smf", "quv_path", path)
        }

    val quvPath: String?
        get() = preferences.quvPath

    /**
     * Returns null when no unlock_time is stored in the lockout group, or when the stored text
     * fails to parse with DATE_FORMAT.
     */
    var unlockTime: Date?
        get() {
            val timeStr = preferences.readString("lockout", "unlock_time") ?: return null
            // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is
            // shared between callers.
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.US)
            return try {
                dateFormat.parse(timeStr)
            } catch (ignored: ParseException) {
                null
            }
        }
        set(time) {
            // A null time is passed on to clear the stored value. Otherwise the Date is cut to
            // whole minutes, so 14:30:45 is stored as 14:30 and reads back as 14:30:00.
            if (time == null) {
                preferences.setUnlockTime(null)
                return
            }
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.US)
            preferences.setUnlockTime(dateFormat.format(time))
        }

    /**
     * Reads the rate_limiting key in the smf group, which setRateLimiting fills with the text true
     * or false.
     */
    val isRateLimitingEnabled: Boolean
        get() = preferences.readBoolean("smf", "rate_limiting")

    /**
     * Commits an emptied editor first and returns false if that commit fails. After that, the
     * result is whether deg.xml was deleted, which is false when the file is already gone or no
     * context is available.
     */
    fun clearDegPreferences(): Boolean {
        if (!preferences.getDegPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "deg.xml").delete()
                } ?: false
    }

    /**
     * Same clear-then-delete steps as clearDegPreferences, for the sim group and sim.xml.
     */
    fun clearSimPreferences(): Boolean {
        if (!preferences.getSimPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "sim.xml").delete()
                } ?: false
    }

    /**
     * Same clear-then-delete steps, for the push group and push.xml.
     */
    fun clearPushPreferences(): Boolean {
        if (!preferences.getPushPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "push.xml").delete()
                } ?: false
    }

    /**
     * Same clear-then-delete steps, for the smf group and smf.xml, which also holds the server and
     * rate-limiting keys written here.
     */
    fun clearSmfPreferences(): Boolean {
        if (!preferences.getSmfPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "smf.xml").delete()
                } ?: false
    }

    /**
     * Returns whatever Preferences holds for the key; entries written by setCachedResponse wrap
     * the response together with its expiry_time.
     */
    fun getCachedResponse(key: String): JSONObject? {
        return preferences.getCachedJson(key)
    }

    /**
     * Stores the flag as the text true or false, not as a boolean value.
     */
    fun setRateLimiting(rateLimitingEnabled: Boolean) {
        preferences.writeString("smf", "rate_limiting", java.lang.Boolean.toString(rateLimitingEnabled))
    }

    /**
     * A null response is passed on as null for the key. A non-null response is stored only
     * together with an expiry time, so a null expireTime writes nothing and leaves any earlier
     * entry in place.
     */
    fun setCachedResponse(key: String, expireTime: Date?, response: JSONObject?) {
        if (response == null) {
            preferences.putCachedJson(key, null)
            return
        }
        // The stored shape is an object holding expiry_time as a twelve-digit DATE_FORMAT stamp
        // and the original object under response; if put throws a JSONException, nothing is
        // written.
        val jsonObject = JSONObject()
        val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.US)
        try {
            if (expireTime != null) {
                jsonObject.put("expiry_time", dateFormat.format(expireTime))
                jsonObject.put("response", response)
                preferences.putCachedJson(key, jsonObject)
            }
        } catch (ignored: JSONException) {
        }

    }

    /**
     * Same clear-then-delete steps, for the lockout group and lockout.xml, which is where
     * unlockTime reads unlock_time.
     */
    fun clearLockout(): Boolean {
        if (!preferences.getLockoutPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "lockout.xml").delete()
                } ?: false
    }

    /**
     * Same clear-then-delete steps, for the caching group and caching.xml.
     */
    fun clearCache(): Boolean {
        if (!preferences.getCachingPrefs().edit().clear().commit()) return false
        return preferences.contextRef
                ?.get()
                ?.filesDir
                ?.parentFile
                ?.absolutePath
                ?.let { absolutePath ->
                    File(absolutePath + File.separator + "shared_prefs" + File.separator + "caching.xml").delete()
                } ?: false
    }

    companion object {

        /**
         * Volatile, so a thread that skips the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var sInstance: PublicPreferences? = null

        /**
         * Double-checked creation: the context from the first call builds the instance, and
         * contexts passed on later calls are ignored.
         */
        fun get(context: Context): PublicPreferences =
                sInstance ?: synchronized(this) {
                    sInstance ?: PublicPreferences(context).also { sInstance = it }
                }

        /**
         * Minute-precision pattern with a fixed locale, shared by unlockTime and
         * setCachedResponse.
         */
        const val DATE_FORMAT = "yyyyMMddHHmm"
        const val ENVIRONMENT_PRODUCTION = 0
        const val ENVIRONMENT_ORT = 1
        const val ENVIRONMENT_RTB1 = 2
        const val ENVIRONMENT_RTB2 = 3
        const val ENVIRONMENT_QA = 4
        const val ENVIRONMENT_DEVELOPMENT = 5
        const val ENVIRONMENT_STAGING = 6
        /**
         * The DEG values are numbered apart from the server environments, so
         * ENVIRONMENT_DEG_PRODUCTION and ENVIRONMENT_PRODUCTION are both 0 with no relation
         * between them.
         */
        const val ENVIRONMENT_DEG_PRODUCTION = 0
        const val ENVIRONMENT_DEG_LAB = 1
    }
}
