package com.evdaro.ms.smf.internal.util

import android.util.Log

/**
 * The library's logger: every call logs a caught exception under the caller's tag.
 */
object Logger {

    @JvmStatic
    fun error(tag: String, t: Throwable) {
        Log.e(tag, t.message, t)
    }

    @JvmStatic
    fun e(tag: String, t: Throwable) = error(tag, t)

    @JvmStatic
    fun logException(tag: String, t: Throwable) = error(tag, t)
}
