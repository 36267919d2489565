/*
 * Supplies notification objects to the DownloadService subcomponent. On Android 8.0 and later, the
 * NotificationManager provider first registers a silent, minimum-importance channel and a group,
 * both with the id MCM. InstallationProgress is built on that manager. Both providers are
 * DatabaseScope, so one of each exists per subcomponent instance.
 */
package com.evdaro.installer.module

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.evdaro.w.installer.R
import com.evdaro.w.installer.ui.InstallationProgress
import dagger.Module
import dagger.Provides

@Module
abstract class NotificationModule {

    @Module
    companion object {

        private const val channelId = "MCM"

        @Provides
        @JvmStatic
        @DatabaseScope
        fun provideNotificationManager(context: Context): NotificationManager {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Notification channels exist only from API 26; on older versions the manager is
            // returned untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId
                    , context.getString(R.string.app_name)
                    , NotificationManager.IMPORTANCE_MIN
                ).apply {
                    // Lights, vibration and sound are all switched off, so notifications in this
                    // channel stay silent.
                    enableLights(false)
                    enableVibration(false)
                    setSound(null, null)
                }

                manager.createNotificationChannel(channel)
                manager.createNotificationChannelGroup(NotificationChannelGroup(channelId, context.getString(R.string.app_name)))
            }

            return manager
        }

        @Provides
        @JvmStatic
        @DatabaseScope
        fun provideInstallationProgress(notificationManager: NotificationManager, context: Context)
                : InstallationProgress = InstallationProgress(notificationManager, context)

        @JvmStatic
        fun provideNotificationBuilder(context: Context) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, channelId)
            else
                Notification.Builder(context)
    }
}
