/*
 * Tracks how far each content item has downloaded and whether it is installed, and turns each
 * progress event into a system notification. init must be called for each content before its
 * events arrive. It records the content's size in a TreeMap keyed by id and adds it to the byte
 * total. progress then updates that content's entry under a shared lock and posts a notification
 * whose id is the event type's code. When the installed count equals the registered count, every
 * notification is cancelled instead.
 */
package com.evdaro.w.installer.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.evdaro.w.installer.R
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.api.Content
import com.evdaro.installer.module.NotificationModule
import com.evdaro.w.installer.scheduling.DownloadProgress
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.MessageProgress
import com.evdaro.w.installer.scheduling.Progress
import java.util.TreeMap
import javax.inject.Inject

class InstallationProgress @Inject constructor(
    private val notificationManager: NotificationManager,
    private val context: Context
) {

    /**
     * Per-content state: total is the declared size in bytes, progress is the latest downloaded
     * byte count reported for it, and installed turns true once an install event arrives.
     */
    private data class ProgressCounters(val total: Long, var installed: Boolean = false, var progress: Long = 0L)

    private val lock = Any()
    private var totalBytes = 0L
    private var totalCount = 0
    private val counters = TreeMap<Long, ProgressCounters>()

    fun cancel() {
        notificationManager.cancelAll()
    }

    fun init(content: Content) {
        synchronized(lock) {
            // Calling init again with an existing id replaces its entry and resets its progress
            // and installed flag. The byte total moves by the size difference, so re-adding a
            // 500-byte content as 800 bytes adds 300.
            val previous = counters.put(content.id, ProgressCounters(total = content.size!!.toLong()))
            totalBytes += content.size!!.toLong() - (previous?.total ?: 0L)
            totalCount = counters.size
        }
    }

    fun progress(event: Progress, builder: Notification.Builder = NotificationModule.provideNotificationBuilder(context)) {
        var completed = false

        when (event) {
            is DownloadProgress -> {
                // Sum of the bytes downloaded so far across all tracked contents
                val downloaded = synchronized(lock) {
                    // Events for ids never passed to init change nothing, but the bar is still
                    // redrawn.
                    counters[event.externalId]?.progress = event.progress
                    counters.map { it.value.progress }.sum()
                }
                builder.setContentText(context.getString(R.string.progress_download))
                    .setProgress(totalBytes.toInt(), downloaded.toInt(), false)
                    .setOngoing(true)
                    .setAutoCancel(false)
            }
            is InstallProgress -> {
                val installedCount = synchronized(lock) {
                    counters[event.externalId]?.installed = true
                    counters.filter { it.value.installed }.size
                }
                // With three registered contents, the third install event gives 3 == 3. That makes
                // completed true, so all notifications are cancelled below.
                completed = installedCount == totalCount

                Logger.logInfo(TAG, "Installing $installedCount out of  $totalCount")
                builder.setContentText(context.getString(R.string.progress_install))
                    .setProgress(totalCount, installedCount, false)
                    .setOngoing(true)
                    .setAutoCancel(false)
            }
            is MessageProgress -> {
                // Message events stop being ongoing, so the user can dismiss them.
                builder.setContentText(event.message)
                    .setOngoing(false)
                    .setAutoCancel(true)
            }
        }
        builder.setSmallIcon(event.iconResId)

        if (completed) {
            notificationManager.cancelAll()
        } else {
            // Using the type code as the notification id means later events of the same type
            // replace the earlier notification.
            notificationManager.notify(event.type.code, builder.build())
        }
    }
}
