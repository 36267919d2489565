/*
 * Wraps android.util.Log so that each message gets a prefixed tag and a timestamped body, and
 * errors can also go to Firebase Crashlytics. Callers set the switches on the companion object.
 * Debug output needs both loggingEnabled and debugEnabled, while info, warning and error output
 * need loggingEnabled. A call whose flag check fails returns -1 instead of Log's result.
 */
package com.evdaro.installer.logging

import android.util.Log
import com.evdaro.w.installer.logging.PackageUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics

class Logger {

    companion object {

        /**
         * Every function puts this before the tag, so the tag "X" is written as "MCM-X".
         */
        var tagPrefix = "MCM-"

        var loggingEnabled = false

        var debugEnabled = false

        fun logVerbose(tag: String, msg: String, logFirebase: Boolean = false): Int {
            return Log.v(
                "$tagPrefix$tag",
                "TimeStamp =" + PackageUtils.getCurrentTimestamp() + "::MCM-$msg"
            )
        }

        fun logDebug(tag: String, msg: String, logFirebase: Boolean = false): Int {
            // With loggingEnabled true and debugEnabled false, nothing is written and -1 comes
            // back.
            if (loggingEnabled && debugEnabled) {
                return Log.d(
                    "$tagPrefix$tag",
                    "TimeStamp =" + PackageUtils.getCurrentTimestamp() + "::MCM-$msg"
                )
            }
            return -1
        }

        fun logInfo(tag: String, msg: String, logFirebase: Boolean = false): Int {
            if (loggingEnabled) {
                return Log.i(
                    "$tagPrefix$tag",
                    "TimeStamp =" + PackageUtils.getCurrentTimestamp() + "::MCM-$msg"
                )
            }
            return -1
        }

        fun logWarning(tag: String, msg: String, logFirebase: Boolean = false): Int {
            if (loggingEnabled) {
                return Log.w(
                    "$tagPrefix$tag",
                    "TimeStamp =" + PackageUtils.getCurrentTimestamp() + "::MCM-$msg"
                )
            }
            return -1
        }

        fun logError(
            tag: String, msg: String, e: Throwable? = null, logFirebase: Boolean = false
        ): Int {
            // Built before the flag check, so Crashlytics gets the same timestamped text even when
            // loggingEnabled is false.
            val errorMessage = "TimeStamp =" + PackageUtils.getCurrentTimestamp() + "::MCM-$msg"
            // Crashlytics recording depends only on logFirebase. The message is wrapped in a new
            // Exception, and a given cause is recorded as a second, separate exception.
            if (logFirebase) {
                FirebaseCrashlytics.getInstance().recordException(Exception(errorMessage))
                e?.let {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            }

            if (loggingEnabled) {
                return Log.e("$tagPrefix$tag", errorMessage, e)
            }
            return -1
        }

    }

}
