package com.evdaro.ms.smf.usage

import android.app.usage.UsageStatsManager
import android.content.Context
import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * This API is to get app usage statistics information from a platform.
 * Applications can retrieve statistics about how often packages are used by users.
 */
interface UsageManager {
    /**
     * This enum describes the type of usage request from the client.
     */
    enum class UsageTypeOfRequest {
        /*
         * This enum indicates that the client has requested the usageStatsList
         * for all other packages
         */
        ALL_PACKAGES,
        /*
         * This enum indicates that the client has requested usage
         * statistics list for a specific package
         */
        SINGLE_PACKAGE,
        /*
         * This enum indicates that the client has requested usage
         * statistics list for a vector of packages
         */
        LIST_PACKAGES
    }

    /**
     * This API is to retrieve the list of usage statistics of a package.
     * @param clientId
     * client id provided as a string
     * @param clientSecret
     * client secret provided as a string
     * @param packageName
     * package name for which access is requested
     * @param intervalType
     * A UsageStatsManager.INTERVAL_* constant indicating the preferred aggregation interval.
     * The following are the list of possible interval that are supported.
     * INTERVAL_DAILY
     * INTERVAL_WEEKLY
     * INTERVAL_MONTHLY
     * INTERVAL_YEARLY
     * INTERVAL_BEST
     * Refer UsageStatsManager.INTERVAL_* for more information for each interval type
     * @param queryBeginTime
     * A linux epoch time value representing the start time of the query in milliseconds
     * @param queryEndTime
     * A linux epoch time value representing the end time of the query in milliseconds
     */
    fun getUsageStats(clientId: String, clientSecret: String, packageName: String?, intervalType: Int,
                      queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo>

    /**
     * This API is to retrieve the list of usage statistics of a package.
     * @param token
     * oauth token object obtained from OAuth API
     * @param packageName
     * package name for which access is requested
     * @param intervalType
     * A UsageStatsManager.INTERVAL_* constant indicating the preferred aggregation interval.
     * The following are the list of possible interval that are supported.
     * INTERVAL_DAILY
     * INTERVAL_WEEKLY
     * INTERVAL_MONTHLY
     * INTERVAL_YEARLY
     * INTERVAL_BEST
     * Refer UsageStatsManager.INTERVAL_* for more information for each interval type
     * @param queryBeginTime
     * A linux epoch time value representing the start time of the query in milliseconds
     * @param queryEndTime
     * A linux epoch time value representing the end time of the query in milliseconds
     */
    fun getUsageStats(token: OAuthToken?, packageName: String?, intervalType: Int,
                      queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo>

    /**
     * This API is to retrieve the list of usage statistics of the list of packages.
     * @param clientId
     * client id provided as a string
     * @param clientSecret
     * client secret provided as a string
     * @param packageNameList
     * package name list for which access is requested, null or empty list of package
     * name is requesting for statistics of all packages except the calling package.
     * @param intervalType
     * A UsageStatsManager.INTERVAL_* constant indicating the preferred aggregation interval.
     * The following are the list of possible interval that are supported.
     * INTERVAL_DAILY
     * INTERVAL_WEEKLY
     * INTERVAL_MONTHLY
     * INTERVAL_YEARLY
     * INTERVAL_BEST
     * Refer UsageStatsManager.INTERVAL_* for more information for each interval type
     * @param queryBeginTime
     * A linux epoch time value representing the start time of the query in milliseconds
     * @param queryEndTime
     * A linux epoch time value representing the end time of the query in milliseconds
     */
    fun getUsageStats(clientId: String, clientSecret: String, packageNameList: ArrayList<String>?,
                      intervalType: Int, queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo>

    /**
     * This API is to retrieve the list of usage statistics of the list of packages.
     * @param token
     * oauth token object obtained from OAuth API
     * @param packageNameList
     * package name list for which access is requested, null or empty list of package
     * name is requesting for statistics of all packages except the calling package
     * @param intervalType
     * A UsageStatsManager.INTERVAL_* constant indicating the preferred aggregation interval
     * The following are the list of possible interval that are supported.
     * INTERVAL_DAILY
     * INTERVAL_WEEKLY
     * INTERVAL_MONTHLY
     * INTERVAL_YEARLY
     * INTERVAL_BEST
     * Refer UsageStatsManager.INTERVAL_* for more information for each interval type
     * @param queryBeginTime
     * A linux epoch time value representing the start time of the query in milliseconds
     * @param queryEndTime
     * A linux epoch time value representing the end time of the query in milliseconds
     */
    fun getUsageStats(token: OAuthToken?, packageNameList: ArrayList<String>?,
                      intervalType: Int, queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo>

    /**
     * These are aliases of the UsageStatsManager constants, so a value from either class can be
     * passed as intervalType. The implementation forwards intervalType, queryBeginTime and
     * queryEndTime to the platform unchanged. It does not check that the interval is one of these
     * five, or that the begin time precedes the end time.
     */
    companion object {
        /**
         * An interval type that organizes stats by day.
         */
        const val INTERVAL_DAILY = UsageStatsManager.INTERVAL_DAILY

        /**
         * An interval type that organizes stats by week.
         */
        const val INTERVAL_WEEKLY = UsageStatsManager.INTERVAL_WEEKLY

        /**
         * An interval type that organizes stats by month.
         */
        const val INTERVAL_MONTHLY = UsageStatsManager.INTERVAL_MONTHLY

        /**
         * An interval type that organizes stats by year.
         */
        const val INTERVAL_YEARLY = UsageStatsManager.INTERVAL_YEARLY

        /**
         * An interval type that organizes stats into periods that do not fall exactly into calendar
         * year, month, week, or day units.
         */
        const val INTERVAL_BEST = UsageStatsManager.INTERVAL_BEST

        /**
         * Returns an UsageManager instance associated with the context.
         * @param context
         * application context
         * @return
         * returns instance of UsageManagerImpl
         */
        @JvmStatic
        operator fun get(context: Context): UsageManager {
            // Every call returns the same process-wide UsageManagerImpl. Only the application
            // context of the first call is kept, so a different context passed later has no
            // effect. No overload returns null. The result is an empty list when the client API
            // level is below 13, when the platform call yields nothing, or when the response
            // cannot be parsed, so callers cannot tell these cases from a genuinely empty result.
            // A null or empty packageName, like a null or empty packageNameList, requests all
            // packages.
            return UsageManagerImpl[context]
        }
    }
}
