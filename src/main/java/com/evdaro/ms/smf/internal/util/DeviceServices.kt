/*
 * Wraps two platform classes that are looked up by name through reflection, each built with the
 * application context. The single shared instance is made lazily by getOrCreate, and the
 * constructor tries to build each helper separately, leaving it null if that fails. Each public
 * call goes through the same checks in turn: the helper must exist, the context must still be
 * reachable, and SmfPackageChecker must grant the matching permission. Only then is the helper
 * method invoked reflectively, and any failure becomes "" or false.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import java.lang.ref.WeakReference

internal class DeviceServices private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: DeviceServices? = null

        /**
         * The unlocked volatile read skips the lock once the instance exists, and the second null
         * check inside the lock stops two racing threads from both constructing. Only the first
         * caller's context is kept; the context passed on later calls is ignored.
         */
        fun getOrCreate(context: Context): DeviceServices =
            instance ?: synchronized(this) {
                instance ?: DeviceServices(context).also {
                    instance = it
                }
            }

        @JvmStatic
        fun isOmadmAvailable(context: Context): Boolean {
            // This builds a throwaway instance only as a probe. A missing class, a missing
            // constructor, or an exception from the constructor all yield false.
            return try {
                val omadmClass = Class.forName("com.evdaro.internal.OMADM")
                val constructor = omadmClass.getConstructor(Context::class.java)
                constructor.newInstance(context)
                true
            } catch (ex: Exception) {
                false
            }
        }
    }

    private var systemProperties: Any? = null
    private var omadm: Any? = null
    /**
     * Only the application context is held, and only weakly, so once it is collected both
     * getSystemProperty and startOmadmHfa return their failure values.
     */
    private var contextRef: WeakReference<Context?>? = WeakReference(context.applicationContext)

    init {
        try {
            val spClass = Class.forName("com.evdaro.internal.SystemProperties")
            val constructor = spClass.getConstructor(Context::class.java)
            systemProperties = constructor.newInstance(contextRef!!.get())
        } catch (ex: Exception) {
            // not available
        }
        // This is a separate try block so a missing SystemProperties class does not stop the OMADM
        // helper from being built, and the reverse.
        try {
            val omClass = Class.forName("com.evdaro.internal.OMADM")
            val constructor = omClass.getConstructor(Context::class.java)
            omadm = constructor.newInstance(contextRef!!.get())
        } catch (ex: Exception) {
            // not available
        }
    }

    @JvmName("getSystemProperty")
    fun getSystemProperty(propertyId: Int): String {
        if (systemProperties == null) {
            return ""
        }
        val context = contextRef!!.get() ?: return ""
        if (!SmfPackageChecker.hasPermission(context, "com.evdaro.internal.permission.SYSTEMPROPERTIES")) {
            return ""
        }
        return try {
            // The getString(int) method is looked up on every call. A lookup failure, an
            // invocation error, a null result or a non-String result all end in "".
            val method = systemProperties?.javaClass?.getMethod("getString", Integer.TYPE)
            val result = method?.invoke(systemProperties, propertyId)
                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
             result as String
        } catch (ex: Exception) {
            ""
        }

    }

    @JvmName("startOmadmHfa")
    fun startOmadmHfa(): Boolean {
        if (omadm == null) {
            return false
        }
        val context = contextRef!!.get() ?: return false
        if (!SmfPackageChecker.hasPermission(context, "com.evdaro.internal.permission.OMADM")) {
            return false
        }
        return try {
            // True only means startHFA was invoked without throwing; its own return value is
            // ignored.
            val method = omadm?.javaClass?.getMethod("startHFA")
            method?.invoke(omadm)
            true
        } catch (ex: Exception) {
            false
        }

    }

}
