/*
 * Fetches account and subscriber lists by sending authenticated requests through one shared
 * SprintServices object and turning the returned JSON arrays into AccountInfo and SubscriberInfo
 * objects. A single manager is created on first use and reused, built from the application
 * context.
 */
package com.evdaro.ms.smf.account

import android.content.Context
import android.os.Bundle

import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.subscriber.SubscriberInfo
import com.evdaro.ms.smf.subscriber.SubscriberInfoImpl

import java.io.IOException
import java.lang.ref.WeakReference

import org.json.JSONArray

/**
 * Singleton implementation of AccountManager that retrieves account and
 * subscriber information through SprintServices requests.
 */
class AccountManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext), AccountManager {

    private val sprintServices = SprintServices.get(context.applicationContext)
    private var mContext = WeakReference(context.applicationContext)

    companion object {

        // Volatile so that other threads see a fully built manager. get checks it once without the
        // lock and again inside the lock, so concurrent first calls create only one manager.
        @Volatile
        private var sInstance: AccountManagerImpl? = null

        fun get(context: Context): AccountManagerImpl = sInstance ?: synchronized(this) {
            sInstance ?: AccountManagerImpl(context).also {
                sInstance?.mContext = WeakReference(context)
                sInstance = it
            }
        }

    }

    /**
     * The OTA flag is sent only when requested and the client API level is 6 or more; otherwise no
     * extras Bundle is passed at all. A null response or a missing accounts array gives an empty
     * list.
     */
    @Throws(IOException::class)
    override fun getAccounts(token: OAuthToken, useOta: Boolean): List<AccountInfo> {
        val apiLevel = sprintServices.clientApiLevel
        val extras = if (useOta && apiLevel >= 6) Bundle().apply { putBoolean("smf_use_ota", true) } else null
        val jsonObject = sprintServices.request(token, 0, "/smf/2.0/accounts", extras)
        jsonObject ?: return emptyList()

        val jsonArray = jsonObject.optJSONArray("accounts") ?: return emptyList()
        return mutableListOf<AccountInfo>().also {
            (0 until jsonArray.length()).forEach { index ->
                val accountInfo = AccountInfoImpl.fromJsonObject(jsonArray.optJSONObject(index))
                // For entries that are not JSON objects, optJSONObject returns null and so does
                // fromJsonObject, so those entries are skipped.
                if (accountInfo != null)
                    it.add(accountInfo)
            }
        }
    }

    @Throws(IOException::class)
    override fun getAccountSubscribers(token: OAuthToken, ban: String, useOta: Boolean): List<SubscriberInfo> {
        // Unlike getAccounts, this passes an empty Bundle when the OTA flag is not set.
        val extras = Bundle()
        val apiLevel = sprintServices.clientApiLevel
        if (useOta && apiLevel >= 6)
            extras.putBoolean("smf_use_ota", true)

        val url = "/smf/2.0/accounts/{ban}/subscribers".replace("{ban}", ban)
        val jsonObject = sprintServices.request(token, 0, url, extras)
        jsonObject ?: return emptyList()

        if (!jsonObject.has("data")) return emptyList()

        // The data value must be a JSONArray or the cast throws. Removing it also takes it out of
        // the response object.
        val jsonArray = jsonObject.remove("data") as JSONArray
        return mutableListOf<SubscriberInfo>().also {
            (0 until jsonArray.length()).forEach { index ->
                it.add(SubscriberInfoImpl.fromJsonObject(jsonArray.optJSONObject(index)))
            }
        }
    }

}
