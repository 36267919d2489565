/*
 * A single UiccManager per process lets only the SMF client package query SIM OTA support and
 * start payload polling, handing both to a SimIdentity instance made from the application context.
 * Each call first checks that the caller's package name equals the SMF package name and throws
 * SecurityException otherwise.
 */
package com.evdaro.ms.smf.device

import android.content.Context
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import java.lang.ref.WeakReference

class UiccManagerImpl private constructor(context: Context): UiccManager {
    private val gate = SimIdentity.PARSER.getInstance(context.applicationContext)
    private var mContext: WeakReference<Context>? = null
    init {
        mContext = WeakReference(context.applicationContext)
    }

    override fun isSimOtaSupported(): Boolean {
        // The context is held weakly; once it has been collected, the method returns false without
        // checking anything.
        val context = mContext?.get() ?: return false
        val smfPackage = SmfPackageChecker.getSmfPackageName(context)
        if (smfPackage.isNullOrEmpty() || smfPackage != context.packageName) {
            throw SecurityException("Must be SMF client")
        }
        return gate.isSupportedCarrier()
    }

    override fun startPollingForPayload(): Boolean {
        val context = mContext?.get() ?: return false
        val smfPackage = SmfPackageChecker.getSmfPackageName(context)
        if (smfPackage.isNullOrEmpty() || smfPackage != context.packageName) {
            throw SecurityException("Must be SMF client")
        }
        val identity = gate
        // Polling starts only when the carrier is supported, because && skips poll otherwise.
        return identity.isSupportedCarrier() && identity.getApduAccessor().poll()
    }

    companion object{
        @Volatile private var sInstance: UiccManagerImpl? = null

        /**
         * Double-checked locking on the volatile sInstance makes concurrent first calls build a
         * single instance; later calls ignore their context.
         */
        fun get(context: Context): UiccManagerImpl {
            return sInstance ?: synchronized(this) {
                sInstance ?: UiccManagerImpl(context).also {
                    sInstance?.mContext = WeakReference(context)
                    sInstance = it
                }
            }
        }
    }
}
