/*
 * Supplies the application Context, a private SharedPreferences file, the JobScheduler system
 * service, and named JobScheduler job descriptions for the app's background services. Each job
 * provider pairs a fixed job ID with a service class and sets a linear backoff from
 * Preferences.minRetryInterval. All of them except the installation job also require a non-roaming
 * network. Providers returning JobInfo.Builder leave build() to the caller, so extra settings can
 * be added first; the others return a finished JobInfo. Injection sites pick a job with the @Named
 * string constants declared here.
 */
package com.evdaro.installer.module

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.service.AppUsageService
import com.evdaro.installer.service.AuthenticationService
import com.evdaro.installer.service.DownloadService
import com.evdaro.installer.service.InstallService
import com.evdaro.installer.service.RegistrationService
import com.evdaro.installer.service.ReportService
import com.evdaro.installer.di.ApplicationScope
import com.evdaro.w.installer.McmApplication
import com.evdaro.w.installer.model.Preferences
import dagger.Binds
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
abstract class JobModule {
    /**
     * Makes McmApplication the Context in the graph, so the preferences, the scheduler lookup and
     * every job ComponentName use the application context.
     */
    @Binds
    abstract fun bindContext(contextID: McmApplication): Context

    @Module
    companion object JobModuleHelper {
        /**
         * These are JobScheduler job IDs. Scheduling a job whose ID is already pending replaces
         * that job, so providers sharing an ID cannot both be pending.
         */
        private const val DOWNLOAD_REQUEST_CODE = 199502
        private const val DOWNLOAD_PERIODIC_REQUEST_CODE = 199506

        /**
         * The registration ID is also used by the periodic update job.
         */
        private const val REGISTRATION_REQUEST_CODE = 199501
        private const val INSTALLATION_REQUEST_CODE = 199503
        private const val REPORT_REQUEST_CODE = 199504
        private const val AUTHENTICATION_REQUEST_CODE = 199500
        /**
         * The app usage ID is used by both the one-shot and the periodic app usage jobs.
         */
        private const val APP_USAGE_REQUEST_CODE = 199505

        /**
         * Name of the preferences file opened below.
         */
        private const val SHARED_PREFERENCES_NAME = "shared"
        const val DOWNLOAD_SERVICE_JOB = "DOWNLOAD_SERVICE_JOB"
        const val REGISTRATION_SERVICE_JOB = "REGISTRATION_SERVICE_JOB"
        const val REPORT_SERVICE_JOB = "REPORT_SERVICE_JOB"
        const val INSTALLATION_SERVICE_JOB = "INSTALLATION_SERVICE_JOB"
        const val AUTHENTICATION_SERVICE_JOB = "AUTHENTICATION_SERVICE_JOB"
        const val PERIODIC_UPDATE_JOB = "PERIODIC_UPDATE_JOB"
        const val PERIODIC_ERROR_UPDATE_JOB = "PERIODIC_ERROR_UPDATE_JOB"
        const val APP_USAGE_SERVICE_JOB = "APP_USAGE_SERVICE_JOB"
        const val APP_USAGE_SERVICE_JOB_PERIODIC = "APP_USAGE_SERVICE_JOB_PERIODIC"
        const val APP_CONTROLLER = "APP_CONTROLLER"

        @JvmStatic
        @Provides
        @ApplicationScope
        fun provideSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        }

        @JvmStatic
        @Provides
        @ApplicationScope
        fun provideJobScheduler(context: Context): JobScheduler {
            // The cast throws if the system returns null or another type.
            return context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        }

        @JvmStatic
        @Provides
        @Named(REGISTRATION_SERVICE_JOB)
        fun provideRegistrationJobBuilder(context: Context, preferences: Preferences): JobInfo.Builder {
            return JobInfo.Builder(
                    REGISTRATION_REQUEST_CODE, ComponentName(context, RegistrationService::class.java))
                    .setPersisted(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
        }

        @JvmStatic
        @Provides
        @Named(DOWNLOAD_SERVICE_JOB)
        fun provideDownloadJobInfo(context: Context, preferences: Preferences): JobInfo {
            return JobInfo.Builder(
                    DOWNLOAD_REQUEST_CODE, ComponentName(context, DownloadService::class.java))
                    .setPersisted(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setMinimumLatency(1100L)
                    .build()
        }

        @JvmStatic
        @Provides
        @Named(INSTALLATION_SERVICE_JOB)
        fun provideInstallationJobInfo(context: Context, preferences: Preferences): JobInfo {
            return JobInfo.Builder(
                    INSTALLATION_REQUEST_CODE, ComponentName(context, InstallService::class.java))
                    .setPersisted(false)
                    .setOverrideDeadline(0L)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                    .build()
        }

        @JvmStatic
        @Provides
        @Named(REPORT_SERVICE_JOB)
        fun provideReportJobInfo(context: Context, preferences: Preferences): JobInfo {
            return JobInfo.Builder(
                    REPORT_REQUEST_CODE, ComponentName(context, ReportService::class.java))
                    .setPersisted(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                    .build()
        }

        @JvmStatic
        @Provides
        @Named(AUTHENTICATION_SERVICE_JOB)
        fun provideAuthenticationJobBuilder(context: Context, preferences: Preferences): JobInfo.Builder {
            return JobInfo.Builder(
                    AUTHENTICATION_REQUEST_CODE, ComponentName(context, AuthenticationService::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
        }

        @JvmStatic
        @Provides
        @Named(PERIODIC_UPDATE_JOB)
        fun providePeriodicUpdateJobInfo(context: Context, preferences: Preferences): JobInfo {
            return JobInfo.Builder(
                    REGISTRATION_REQUEST_CODE, ComponentName(context, RegistrationService::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setMinimumLatency(preferences.periodicUpdatePollInterval)
                    .build()
        }

        @JvmStatic
        @Provides
        @Named(PERIODIC_ERROR_UPDATE_JOB)
        fun providePeriodicErrorUpdateJobBuilder(context: Context, preferences: Preferences): JobInfo.Builder {
            return JobInfo.Builder(
                    DOWNLOAD_PERIODIC_REQUEST_CODE, ComponentName(context, DownloadService::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
        }

        @JvmStatic
        @Provides
        @Named(APP_CONTROLLER)
        fun provideAppController(): AppController = AppController()

        @JvmStatic
        @Provides
        @Named(APP_USAGE_SERVICE_JOB)
        fun provideAppUsageJobBuilder(context: Context, preferences: Preferences): JobInfo.Builder {
            return JobInfo.Builder(
                    APP_USAGE_REQUEST_CODE, ComponentName(context, AppUsageService::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
        }

        @JvmStatic
        @Provides
        @Named(APP_USAGE_SERVICE_JOB_PERIODIC)
        fun provideAppUsagePeriodicJobInfo(context: Context, preferences: Preferences): JobInfo {
            return JobInfo.Builder(
                    APP_USAGE_REQUEST_CODE, ComponentName(context, AppUsageService::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setBackoffCriteria(preferences.minRetryInterval, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setMinimumLatency(preferences.appUsageCollectInterval.coerceAtLeast(0))
                    .build()
        }
    }
}
