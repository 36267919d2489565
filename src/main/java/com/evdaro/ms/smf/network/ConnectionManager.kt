package com.evdaro.ms.smf.network

import android.content.Context
import android.net.ProxyInfo
import com.evdaro.ms.smf.oauth.OAuthToken

interface ConnectionManager {

    companion object {

        /**
         * Entry point for obtaining an implementation; delegates to ConnectionManagerImpl.
         */
        @JvmStatic
        fun get(context: Context) : ConnectionManager {
            return ConnectionManagerImpl.get(context)
        }
    }

    /**
     * Return whether there is connectivity to the network.
     *
     * @return True if device has connection, false if not.
     */
    fun hasNetworkConnection(): Boolean

    /**
     * Request OTA network to be the default network.
     * @return True if request was accepted.
     */
    fun requestOtaAsDefaultNetwork(): Boolean

    /**
     * Release OTA network as default network.
     * @return True if released.
     */
    fun releaseOtaAsDefaultNetwork(): Boolean

    /**
     * Return whether device's default network is currently OTA
     *
     * @return True if device's default network is OTA, false if not.
     */
    fun isDefaultNetworkOta(): Boolean

    /**
     * Global proxy control APIs
     */
    @Deprecated("")
    fun getGlobalProxy(token: OAuthToken?): ProxyInfo?

    @Deprecated("")
    fun getGlobalProxy(clientId: String, clientSecret: String): ProxyInfo?
    @Deprecated("")
    fun setGlobalProxy(token: OAuthToken?, proxy: ProxyInfo): Boolean

    /**
     * Client id and secret variant of setGlobalProxy; a null proxy is accepted.
     */
    @Deprecated("")
    fun setGlobalProxy(clientId: String, clientSecret: String, proxy: ProxyInfo): Boolean
    @Deprecated("")
    fun resetGlobalProxy(token: OAuthToken?): Boolean

    /**
     * Every global proxy call comes in a token form and a client id and secret form, and all are
     * deprecated.
     */
    @Deprecated("")
    fun resetGlobalProxy(clientId: String, clientSecret: String): Boolean
}
