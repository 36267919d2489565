package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo

internal object NetworkUtils {

    /**
     * The proxy the system routes HTTP through for the default network, or null when there is none.
     */
    @JvmStatic
    fun getSystemProxy(context: Context): ProxyInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.defaultProxy
    }
}
