/*
 * Schedules a one-shot ConfigurationWork through WorkManager in response to system broadcasts, so
 * the work runs outside the short-lived receiver. It fires after boot, when this app's own package
 * is replaced, and when a fully removed package matches the name SmfPackageChecker resolves.
 */
package com.evdaro.ms.smf

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.evdaro.ms.smf.configuration.ConfigurationWork
import com.evdaro.ms.smf.internal.util.SmfPackageChecker

/**
 * Re-send configuration request on device reboot or app update
 */
public class ConfigurationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action skips both scheduling and the result code.
        intent?.action?.let { action ->
            when (action) {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ConfigurationWork::class.java).build()
                    WorkManager.getInstance(context).enqueue(request)
                }
                Intent.ACTION_PACKAGE_FULLY_REMOVED -> {
                    // For package broadcasts the data URI is "package:<name>", so its
                    // scheme-specific part is the removed package's name.
                    val uninstalledPackageName = intent.data?.schemeSpecificPart
                    val smfPackageName = SmfPackageChecker.getSmfPackageName(context)
                    // A null or empty resolved name never matches, so nothing is enqueued then.
                    if (!smfPackageName.isNullOrEmpty() && smfPackageName == uninstalledPackageName) {
                        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ConfigurationWork::class.java).build()
                        WorkManager.getInstance(context).enqueue(request)
                    }
                }
            }
            // Reached for any non-null action, including ones this receiver does not handle.
            if (isOrderedBroadcast) resultCode = Activity.RESULT_OK
        }
    }
}
