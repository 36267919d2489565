/*
 * Answers usage-statistics requests by packing them into a Bundle, sending that to the platform
 * through the services object's local call, and turning the JSON reply into UsageStatsInfo
 * objects. Each public overload checks that the client API level is at least 13, classifies the
 * request as all, single or listed packages, and hands off to fetchUsageStats. The credential
 * overloads get a token from retrieveToken, try once, and after a RecoverableAuthException refresh
 * the token and try once more; every other failure path ends in an empty list. One shared instance
 * is created lazily by the companion object.
 */
package com.evdaro.ms.smf.usage

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This is an implementation of UsageManager for retrieving app usage statistics
 * from the platform.
 */
class UsageManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext),
    UsageManager {
    /**
     * Taken from the application context so the shared instance does not keep a shorter-lived
     * context alive.
     */
    private val services = SprintServices[context.applicationContext]


    override fun getUsageStats(clientId: String, clientSecret: String,
                               packageName: String?, intervalType: Int, queryBeginTime: Long,
                               queryEndTime: Long): List<UsageStatsInfo> {
        // Below API level 13 nothing is sent and the caller gets an empty list.
        if (services.clientApiLevel >= 13) {
            val callingPackageList = ArrayList<String>()
            var typeOfRequest: UsageManager.UsageTypeOfRequest? = null

            // Null or "" means all packages and the list sent stays empty; "com.example.app" gives
            // a one-element list and SINGLE_PACKAGE.
            typeOfRequest = if (packageName.isNullOrEmpty()) {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            } else {
                callingPackageList.add(packageName)
                UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE
            }

            // A RecoverableAuthException here, or a null token, skips both attempts and falls
            // through to the empty list.
            try {
                retrieveToken(clientId, clientSecret)
            } catch (e: RecoverableAuthException) {
                null
            }?.let {
                // First attempt with the token just obtained; an auth failure is swallowed so that
                // control reaches the refresh step.
                try {
                    return fetchUsageStats(it, callingPackageList, intervalType,
                        queryBeginTime, queryEndTime, typeOfRequest!!)
                } catch (e: RecoverableAuthException) {
                }
                try {
                    // Second and last attempt: if refreshToken returns null or this call fails
                    // again, the method returns an empty list.
                    refreshToken(it)?.let {
                        return fetchUsageStats(it, callingPackageList, intervalType,
                            queryBeginTime, queryEndTime, typeOfRequest!!)
                    }
                } catch (e: RecoverableAuthException) {

                }
            }
        }
        return emptyList()
    }


    /**
     * Unlike the credential overloads, this one neither refreshes nor catches anything, so an
     * exception from fetchUsageStats reaches the caller.
     */
    override fun getUsageStats(token: OAuthToken?, packageName: String?, intervalType: Int,
                               queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo> {
        if (services.clientApiLevel >= 13) {
            val callingPackageList = ArrayList<String>()
            var typeOfRequest: UsageManager.UsageTypeOfRequest? = null

            typeOfRequest = if (packageName.isNullOrEmpty()) {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            } else {
                callingPackageList.add(packageName)
                UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE
            }
            return fetchUsageStats(token, callingPackageList, intervalType, queryBeginTime,
                queryEndTime, typeOfRequest)
        }
        return emptyList()
    }

    override fun getUsageStats(clientId: String, clientSecret: String,
                               packageNameList: ArrayList<String>?, intervalType: Int,
                               queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo> {
        if (services.clientApiLevel >= 13) {
            var typeOfRequest: UsageManager.UsageTypeOfRequest? = null

            // The list is sent unchanged even for ALL_PACKAGES, so an empty list goes out as an
            // empty list and null goes out as null.
            typeOfRequest = if (packageNameList != null && packageNameList.isNotEmpty()) {
                UsageManager.UsageTypeOfRequest.LIST_PACKAGES
            } else {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            }

            try {
                retrieveToken(clientId, clientSecret)
            } catch (e: RecoverableAuthException) {
                null
            }?.let {
                try {
                    return fetchUsageStats(it, packageNameList, intervalType, queryBeginTime,
                        queryEndTime, typeOfRequest!!)
                } catch (e: RecoverableAuthException) {
                }
                try {
                    refreshToken(it)?.let {
                        return fetchUsageStats(it, packageNameList, intervalType, queryBeginTime,
                            queryEndTime, typeOfRequest!!)
                    }
                } catch (e: RecoverableAuthException) {

                }
            }
        }
        return emptyList()
    }

    override fun getUsageStats(token: OAuthToken?, packageNameList: ArrayList<String>?,
                               intervalType: Int, queryBeginTime: Long, queryEndTime: Long): List<UsageStatsInfo> {

        if (services.clientApiLevel >= 13) {
            // Same rule as the credential overload: a null or empty list means ALL_PACKAGES.
            val typeOfRequest = if (packageNameList != null && packageNameList.isNotEmpty()) {
                UsageManager.UsageTypeOfRequest.LIST_PACKAGES
            } else {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            }
            return fetchUsageStats(token, packageNameList, intervalType, queryBeginTime,
                queryEndTime, typeOfRequest)
        }
        return emptyList()
    }

    private fun fetchUsageStats(token: OAuthToken?, packageNameList: ArrayList<String>?,
                                intervalType: Int, queryBeginTime: Long, queryEndTime: Long,
                                typeOfRequest: UsageManager.UsageTypeOfRequest): List<UsageStatsInfo> {
        if (services.clientApiLevel >= 13) {
            //create a bundle object
            val args = Bundle()
            //put the token to bundle
            if (token != null) {
                // When the token is null the key is left out of the Bundle altogether.
                args.putString("smf_oauth_token", token.toJsonString())
            }
            args.putStringArrayList("callingPackageName", packageNameList)
            args.putInt("intervalType", intervalType)
            args.putLong("begintime", queryBeginTime)
            args.putLong("endtime", queryEndTime)
            // Stored with putSerializable because Bundle has no setter that takes an enum.
            args.putSerializable("type", typeOfRequest)

            //make a call to platform
            val jsonData = services.local(
                105,
                args
            ) ?: return emptyList()

            //use this data and populate UsageStatsInfo list
            try {
                val usageStats = ArrayList<UsageStatsInfo>()
                // If the reply has no usageStatsList, the try block ends without returning and the
                // method falls through to the final empty list.
                if (jsonData.has("usageStatsList")) {
                    val data = jsonData.optString("usageStatsList")
                    // The array arrives as a string and is parsed here; malformed text throws
                    // JSONException, which returns an empty list and drops any entries already
                    // built.
                    val jsonArray = JSONArray(data)
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        val packageEvent = jsonArray.getJSONObject(i)
                        //get the package name of the current usage stats
                        val packageName = packageEvent.optString("callingPackageName")
                        // The opt getters yield 0 or "" for missing fields, so an incomplete entry
                        // becomes zeros instead of an error. The name is read from
                        // callingPackageName, while UsageStatsInfo.toJSON writes it under
                        // packageName.
                        val packageStatus = packageEvent.optInt("status")
                        val lastTimeUsed = packageEvent.optLong("lastTimeUsed")
                        val timeSpentInForeGround = packageEvent.optLong("totalTimeInForeground")
                        val startTimeStamp = packageEvent.optLong("begintime")
                        val endTimeStamp = packageEvent.optLong("endtime")

                        //populate usageStats with info
                        val usageStat = UsageStatsInfo(packageName, packageStatus, lastTimeUsed,
                            timeSpentInForeGround, startTimeStamp, endTimeStamp)
                        usageStats.add(usageStat)
                    }

                    for (item in usageStats) {
                        item.toString()
                    }
                    return usageStats
                }
            } catch (e: JSONException) {
                return emptyList()
            }
        }
        return emptyList()
    }

    companion object {
        /**
         * The read outside the lock avoids locking once the instance exists; the second read
         * inside the lock stops two threads from each creating one. Only the first caller's
         * context is ever used.
         */
        @Volatile
        private var sInstance: UsageManagerImpl? = null
        operator fun get(context: Context): UsageManagerImpl {
            return sInstance ?: synchronized(this) {
                sInstance ?: UsageManagerImpl(context).also {
                    sInstance = it
                }
            }
        }
    }
}
