/*
 * Implements ConnectionManager as a single shared instance that reports whether a usable
 * connection exists, binds or unbinds the process to the OTA cellular network, and reads, sets or
 * resets a global proxy through a local service call. Each credential-based proxy method fetches
 * an OAuth token, calls its token-based overload, and after a RecoverableAuthException refreshes
 * the token and tries once more, ending in null or false if that also fails. Token-based overloads
 * pack the token JSON, the proxy and the calling package name into a Bundle. They make the call
 * only when the client API level is at least 4. The OTA network methods act only when this app's
 * package equals the name SmfPackageChecker reports.
 */
package com.evdaro.ms.smf.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Bundle
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.internal.util.CellularNetworkManager
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Instances come only from get; every collaborator is obtained with the application context rather
 * than the context passed in.
 */
class ConnectionManagerImpl private constructor(context: Context) :
    BaseManager(context.applicationContext), ConnectionManager {

    private val connector = CarrierServiceClient.getInstance(context.applicationContext)
    private val networkManager = CellularNetworkManager.getInstance(context.applicationContext)
    private val sprintServices = SprintServices.get(context.applicationContext)
    private var contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    @Deprecated("")
    override fun getGlobalProxy(clientId: String, clientSecret: String): ProxyInfo? {
        var token: OAuthToken?
        try {
            // A RecoverableAuthException while fetching the first token returns null at once, with
            // no retry.
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            return null
        }

        try {
            // A null token makes let skip the call and return null here, so the refresh path runs
            // only after the first proxy call throws.
            return token?.let { getGlobalProxy(it) }
        } catch (e: RecoverableAuthException) {}

        // Retry once with a refreshed token
        try {
            // If refreshing or the second call throws, execution falls through to the final null.
            token = token?.let { refreshToken(it) }
            return token?.let { getGlobalProxy(it) }
        } catch (e: RecoverableAuthException) { }

        return null
    }

    @Deprecated("")
    override fun getGlobalProxy(token: OAuthToken?): ProxyInfo? {
        val inData = Bundle()
        if (token != null) {
            inData.putString("smf_oauth_token", token.toJsonString())
        }
        // A read sends the globalProxy key with a null value; setGlobalProxy puts the real
        // ProxyInfo under the same key.
        inData.putParcelable("globalProxy", null)
        inData.putString("callingPackageName", connector.context.packageName)

        // Below client API level 4 no call is made and the result is null.
        if (sprintServices.clientApiLevel >= 4) {
            val outData = sprintServices.local(104, inData)
            if (outData != null) {
                try {
                    // The reply carries the proxy as a JSON string under globalProxy; malformed
                    // JSON is caught below and yields null.
                    val proxyJson = JSONObject(outData.getString("globalProxy"))
                    // A missing or JSON-null proxyHost means no proxy, so the method returns null.
                    if (proxyJson.has("proxyHost") && !proxyJson.isNull("proxyHost")) {
                        val proxyHost = proxyJson.getString("proxyHost")
                        // A missing proxyPort throws JSONException, which also ends in null.
                        val proxyPort = proxyJson.getInt("proxyPort")
                        val proxyExclList = proxyJson.optString("proxyExclList")

                        var exclList: List<String>? = null

                        if (proxyExclList.isNotEmpty()) {
                            // Split on commas and drop trailing empty entries
                            exclList = proxyExclList.split(Regex("\\s*,\\s*")).let { arr ->
                                val lastIdx = arr.indexOfLast { i -> i.isNotEmpty() }
                                // For example, "a.com , b.com,," splits to [a.com, b.com, "", ""]
                                // and is cut to [a.com, b.com]; "," alone gives an empty list.
                                if (lastIdx >= 0) arr.subList(0, lastIdx + 1) else listOf()
                            }
                        }
                        // An empty exclusion list falls back to the overload without exclusions.
                        return if (exclList != null && exclList.isNotEmpty()) {
                            ProxyInfo.buildDirectProxy(proxyHost, proxyPort, exclList)
                        } else {
                            ProxyInfo.buildDirectProxy(proxyHost, proxyPort)
                        }
                    }
                } catch (e: JSONException) { }
            }
        }
        return null
    }

    override fun hasNetworkConnection(): Boolean {
        // If no ConnectivityManager is available, the result is false.
        val cm = connector.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
        val info = cm.activeNetworkInfo ?: return false
        if (!info.isConnected) {
            return false
        }
        // The phone-number check below applies only to mobile networks with a CDMA or EVDO
        // subtype; every other connected network counts as available.
        if (info.type == ConnectivityManager.TYPE_MOBILE
            && (info.subtype == TelephonyManager.NETWORK_TYPE_CDMA ||
            info.subtype == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
            info.subtype == TelephonyManager.NETWORK_TYPE_EVDO_A ||
            info.subtype == TelephonyManager.NETWORK_TYPE_EVDO_B)) {
            val simId = SimIdentity.getInstance(connector.context)
            val phoneNumber = simId.phoneNumber
            // On those subtypes, a number starting with "000000" makes the result false unless
            // checkKeepAlive passes.
            if (phoneNumber.isNotEmpty() && phoneNumber.startsWith("000000") &&
                !CellularNetworkManager.checkKeepAlive()) {
                return false
            }
        }

        return true
    }

    override fun isDefaultNetworkOta(): Boolean {
        val context = connector.context
        val smfPkgName = SmfPackageChecker.getSmfPackageName(context)
        // Because the check short-circuits, networkManager is queried only when the package names
        // match.
        return !smfPkgName.isNullOrEmpty() && smfPkgName == context.packageName &&
                networkManager.isInUse
    }

    override fun releaseOtaAsDefaultNetwork(): Boolean {
        val context = connector.context
        val smfPkgName = SmfPackageChecker.getSmfPackageName(context)
        // unbindProcess runs only for the matching package, so other callers get false without the
        // binding being changed.
        return !smfPkgName.isNullOrEmpty() && smfPkgName == context.packageName &&
               networkManager.unbindProcess()
    }

    override fun requestOtaAsDefaultNetwork(): Boolean {
        val context = connector.context
        val smfPkgName = SmfPackageChecker.getSmfPackageName(context)
        // bindProcess likewise runs only for the matching package, and its own result becomes the
        // return value.
        return !smfPkgName.isNullOrEmpty() && smfPkgName == context.packageName &&
               networkManager.bindProcess()
    }

    @Deprecated("")
    override fun resetGlobalProxy(clientId: String, clientSecret: String): Boolean {
        var token: OAuthToken?

        try {
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            return false
        }

        try {
            // A null token turns into false through the elvis operator instead of being retried.
            return token?.let { resetGlobalProxy(it) } ?: false
        } catch (e: RecoverableAuthException) {}

        // Retry once with a refreshed token
        try {
            token = token?.let { refreshToken(it) }
            return token?.let { resetGlobalProxy(it) } ?: false
        } catch (e: RecoverableAuthException) { }
        return false
    }

    @Deprecated("")
    override fun resetGlobalProxy(token: OAuthToken?): Boolean {
        val inData = Bundle()
        if (token != null) {
            inData.putString("smf_oauth_token", token.toJsonString())
        }
        // A reset sends no proxy, the same as a read.
        inData.putParcelable("globalProxy", null)
        inData.putString("callingPackageName", connector.context.packageName)

        if (sprintServices.clientApiLevel >= 4) {
            val outData = sprintServices.local(103, inData)
            // Success means only that a reply Bundle came back; its contents are not inspected.
            return outData != null
        }
        return false
    }

    @Deprecated("")
    override fun setGlobalProxy(clientId: String, clientSecret: String, proxy: ProxyInfo): Boolean {
        var token: OAuthToken?
        try {
            token = retrieveToken(clientId, clientSecret)
        } catch (e: RecoverableAuthException) {
            return false
        }

        try {
            return token?.let { setGlobalProxy(it, proxy) } ?: false
        } catch (e: RecoverableAuthException) {}

        // Retry once with a refreshed token
        try {
            token = token?.let { refreshToken(it) }
            return token?.let { setGlobalProxy(it, proxy) } ?: false
        } catch (e: RecoverableAuthException) { }
        return false
    }

    @Deprecated("")
    override fun setGlobalProxy(token: OAuthToken?, proxy: ProxyInfo): Boolean {
        val inData = Bundle()
        if (token != null) {
            inData.putString("smf_oauth_token", token.toJsonString())
        }
        // The caller's ProxyInfo goes into the Bundle as a Parcelable under globalProxy.
        inData.putParcelable("globalProxy", proxy)
        inData.putString("callingPackageName", connector.context.packageName)

        if (sprintServices.clientApiLevel >= 4) {
            val outData = sprintServices.local(102, inData)
            // As with reset, any non-null reply counts as success.
            return outData != null
        }
        return false
    }

    companion object {
        @Volatile
        private var instance: ConnectionManagerImpl? = null

        fun get(context: Context): ConnectionManager {
            // Double-checked locking around the shared instance
            instance?.let { manager ->
                return manager
            }
            return synchronized(this) {
                var manager = instance
                // The instance is read again under the lock, so two first calls racing each other
                // still create only one manager.
                if (manager == null) {
                    manager = ConnectionManagerImpl(context)
                    instance?.contextRef = WeakReference(context)
                    instance = manager
                }
                manager
            }
        }
    }
}
