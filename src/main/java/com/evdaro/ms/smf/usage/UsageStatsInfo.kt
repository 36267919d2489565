package com.evdaro.ms.smf.usage

import org.json.JSONException
import org.json.JSONObject

/**
 * This class holds the usage info for an Application.
 */
class UsageStatsInfo(packageName: String, status: Int, lastTimeUsed: Long, totalTimeInForeground: Long,
                     firstTimeStamp: Long, lastTimeStamp: Long) {

    /**
     *
     * The package name of the application
     */
    val packageName: String
    /**
     * The attribute of the packages which holds the information of whether the uage stats has succeeded
     * or no usagestats data has been found
     */
    val status: Int
    /**
     * The last time this package was used, in milliseconds (since the "epoch", January 1, 1970).
     * See [System.currentTimeMillis].
     */
    val lastTimeUsed: Long
    /**
     * The total time this package spent in the foreground, in milliseconds.
     */
    val totalTimeInForeground: Long

    /**
     * The beginning of the time range this stat covers.
     */
    val firstTimeStamp: Long

    /**
     * The end of the time range this stat covers.
     */
    val lastTimeStamp: Long

    /**
     * Values are stored without checks. A field missing from the platform response therefore shows
     * up here as 0 or an empty string.
     */
    init {
        this.packageName = packageName
        this.status = status
        this.lastTimeUsed = lastTimeUsed
        this.totalTimeInForeground = totalTimeInForeground
        this.firstTimeStamp = firstTimeStamp
        this.lastTimeStamp = lastTimeStamp
    }

    /**
     * These keys differ from the ones in the platform response: packageName against
     * callingPackageName, firstTimestamp against begintime, and lastTimestamp against endtime.
     * Because of this, fetchUsageStats cannot parse this output back.
     */
    fun toJSON(): JSONObject {
        val jObj = JSONObject()
        try {
            jObj.putOpt(PACKAGE_NAME_KEY, packageName)
            jObj.putOpt(LAST_TIME_USED_KEY, lastTimeUsed)
            jObj.putOpt(TOTAL_TIME_IN_FOREGROUND_KEY, totalTimeInForeground)
            jObj.putOpt(FIRST_TIMESTAMP_KEY, firstTimeStamp)
            jObj.putOpt(LAST_TIMESTAMP_KEY, lastTimeStamp)
            jObj.putOpt(STATUS_KEY, status)
        } catch (e: JSONException) {
        }
        return jObj
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * Status is 1 on success and negative for each failure. The status 0, which a response without
     * a status field produces, matches none of these.
     */
    companion object {
        /**
         * SUCCEEDED This attribute holds the status value for success
         */
        const val SUCCEEDED = 1

        /**
         * PACKAGE_NOT_INSTALLED This attribute holds the status value for package/application
         * not found/installed
         */
        const val PACKAGE_NOT_INSTALLED = -2

        /**
         * NO_USAGE_INFORMATION This attribute holds the status value for no usage information for the app
         */
        const val NO_USAGE_INFORMATION = -1

        /**
         * CALLING_PACKAGE_NOT_AUTHORIZED This attribute holds the status value for calling package is not authorized
         */
        const val CALLING_PACKAGE_NOT_AUTHORIZED = -3
        private const val PACKAGE_NAME_KEY = "packageName"
        private const val LAST_TIME_USED_KEY = "lastTimeUsed"
        private const val TOTAL_TIME_IN_FOREGROUND_KEY = "totalTimeInForeground"
        private const val FIRST_TIMESTAMP_KEY = "firstTimestamp"
        private const val LAST_TIMESTAMP_KEY = "lastTimestamp"
        private const val STATUS_KEY = "status"
    }
}
