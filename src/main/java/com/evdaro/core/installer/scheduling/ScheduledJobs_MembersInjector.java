/*
 * Fills the dependency fields of an AppController that already exists. injectMembers pulls one
 * value from each of eighteen stored providers and passes it to a static setter, which assigns it
 * straight into a controller field. ScheduledJobs_Factory.createJobs calls the same static
 * setters, so the construction path and the injection path write identical fields. Because the
 * setters assign fields directly, the target fields must be visible within this package. Their
 * names often differ from the setter names, so each setter body is the only record of where its
 * value goes.
 */
package com.evdaro.core.installer.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.installer.usecase.AppEventsUseCase;
import com.evdaro.w.installer.model.MobileIDPreferences;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScheduledJobs_MembersInjector implements MembersInjector<AppController> {
    /**
     * Providers are stored, not resolved. Each injectMembers call asks every provider again, so
     * injecting the same instance twice can overwrite its fields with fresh values.
     */
    private final Provider<Preferences> preferences;

    private final Provider<MobileIDPreferences> mobileIdPreferences;

    private final Provider<JobScheduler> jobScheduler;

    private final Provider<JobInfo> jobInfo;

    private final Provider<JobInfo.Builder> jobInfoBuilder;

    private final Provider<JobInfo> retryJobInfo;

    private final Provider<JobInfo.Builder> retryJobInfoBuilder;

    private final Provider<JobInfo> periodicJobInfo;

    private final Provider<JobInfo> periodicJobInfoSecond;

    private final Provider<JobInfo.Builder> periodicJobInfoBuilder;

    private final Provider<JobInfo> idleJobInfo;

    private final Provider<JobInfo.Builder> idleJobInfoBuilder;

    private final Provider<KeyStor> keyStore;

    private final Provider<Context> context;

    private final Provider<AppEventsUseCase> installUseCase;

    private final Provider<RemoteConfigManager> jobConfig;

    private final Provider<MainDatabase> database;

    private final Provider<DeviceProvisioner> installWorker;

    /**
     * Same parameter list and order as ScheduledJobs_Factory. Several neighbouring parameters
     * share a type, so a swapped argument compiles silently and sends a job definition to the
     * wrong field.
     */
    public ScheduledJobs_MembersInjector(Provider<Preferences> preferences,
                                         Provider<MobileIDPreferences> mobileIdPreferences, Provider<JobScheduler> jobScheduler,
                                         Provider<JobInfo> jobInfo, Provider<JobInfo.Builder> jobInfoBuilder,
                                         Provider<JobInfo> retryJobInfo, Provider<JobInfo.Builder> retryJobInfoBuilder,
                                         Provider<JobInfo> periodicJobInfo, Provider<JobInfo> periodicJobInfoSecond,
                                         Provider<JobInfo.Builder> periodicJobInfoBuilder, Provider<JobInfo> idleJobInfo,
                                         Provider<JobInfo.Builder> idleJobInfoBuilder, Provider<KeyStor> keyStore,
                                         Provider<Context> context, Provider<AppEventsUseCase> installUseCase,
                                         Provider<RemoteConfigManager> jobConfig, Provider<MainDatabase> database,
                                         Provider<DeviceProvisioner> installWorker) {
        this.preferences = preferences;
        this.mobileIdPreferences = mobileIdPreferences;
        this.jobScheduler = jobScheduler;
        this.jobInfo = jobInfo;
        this.jobInfoBuilder = jobInfoBuilder;
        this.retryJobInfo = retryJobInfo;
        this.retryJobInfoBuilder = retryJobInfoBuilder;
        this.periodicJobInfo = periodicJobInfo;
        this.periodicJobInfoSecond = periodicJobInfoSecond;
        this.periodicJobInfoBuilder = periodicJobInfoBuilder;
        this.idleJobInfo = idleJobInfo;
        this.idleJobInfoBuilder = idleJobInfoBuilder;
        this.keyStore = keyStore;
        this.context = context;
        this.installUseCase = installUseCase;
        this.jobConfig = jobConfig;
        this.database = database;
        this.installWorker = installWorker;
    }

    /**
     * Returns the injector through its MembersInjector interface; creating it performs no
     * injection.
     */
    public static MembersInjector<AppController> create(Provider<Preferences> preferences,
                                                       Provider<MobileIDPreferences> mobileIdPreferences, Provider<JobScheduler> jobScheduler,
                                                       Provider<JobInfo> jobInfo, Provider<JobInfo.Builder> jobInfoBuilder,
                                                       Provider<JobInfo> retryJobInfo, Provider<JobInfo.Builder> retryJobInfoBuilder,
                                                       Provider<JobInfo> periodicJobInfo, Provider<JobInfo> periodicJobInfoSecond,
                                                       Provider<JobInfo.Builder> periodicJobInfoBuilder, Provider<JobInfo> idleJobInfo,
                                                       Provider<JobInfo.Builder> idleJobInfoBuilder, Provider<KeyStor> keyStore,
                                                       Provider<Context> context, Provider<AppEventsUseCase> installUseCase,
                                                       Provider<RemoteConfigManager> jobConfig, Provider<MainDatabase> database,
                                                       Provider<DeviceProvisioner> installWorker) {
        return new ScheduledJobs_MembersInjector(preferences, mobileIdPreferences, jobScheduler, jobInfo, jobInfoBuilder,
                retryJobInfo, retryJobInfoBuilder, periodicJobInfo, periodicJobInfoSecond, periodicJobInfoBuilder, idleJobInfo,
                idleJobInfoBuilder, keyStore, context, installUseCase, jobConfig, database, installWorker);
    }

    /**
     * Runs the setters in declaration order, each with a freshly obtained provider value, and
     * overwrites whatever the instance already held. A provider that throws leaves the earlier
     * fields assigned and the later ones untouched.
     */
    @Override
    public void injectMembers(AppController instance) {
        setPreferences(instance, preferences.get());
        setMobileIdPreferences(instance, mobileIdPreferences.get());
        setJobScheduler(instance, jobScheduler.get());
        setJobInfo(instance, jobInfo.get());
        setJobInfoBuilder(instance, jobInfoBuilder.get());
        setRetryJobInfo(instance, retryJobInfo.get());
        setRetryJobInfoBuilder(instance, retryJobInfoBuilder.get());
        setPeriodicJobInfo(instance, periodicJobInfo.get());
        setPeriodicJobInfoSecond(instance, periodicJobInfoSecond.get());
        setPeriodicJobInfoBuilder(instance, periodicJobInfoBuilder.get());
        setIdleJobInfo(instance, idleJobInfo.get());
        setIdleJobInfoBuilder(instance, idleJobInfoBuilder.get());
        setKeyStore(instance, keyStore.get());
        setContext(instance, context.get());
        setInstallUseCase(instance, installUseCase.get());
        setJobConfig(instance, jobConfig.get());
        setDatabase(instance, database.get());
        setInstallWorker(instance, installWorker.get());
    }

    /**
     * Each setter below is a single field assignment with no null check, so a null value from a
     * provider is stored as null.
     */
    public static void setPreferences(AppController instance, Preferences preferences) {
        instance.preferences = preferences;
    }

    /**
     * The value is stored in idPreferences, not in a field named after the setter.
     */
    public static void setMobileIdPreferences(AppController instance, MobileIDPreferences mobileIdPreferences) {
        instance.idPreferences = mobileIdPreferences;
    }

    /**
     * Only preferences and jobScheduler are stored under the same names as their setters; every
     * other setter writes a differently named field.
     */
    public static void setJobScheduler(AppController instance, JobScheduler jobScheduler) {
        instance.jobScheduler = jobScheduler;
    }

    /**
     * The jobInfo provider's JobInfo lands in downloadJobInfo.
     */
    public static void setJobInfo(AppController instance, JobInfo jobInfo) {
        instance.downloadJobInfo = jobInfo;
    }

    /**
     * A JobInfo.Builder, not a built JobInfo, is stored here in registrationJobInfo.
     */
    public static void setJobInfoBuilder(AppController instance, JobInfo.Builder jobInfoBuilder) {
        instance.registrationJobInfo = jobInfoBuilder;
    }

    /**
     * The retryJobInfo value lands in installJobInfo.
     */
    public static void setRetryJobInfo(AppController instance, JobInfo retryJobInfo) {
        instance.installJobInfo = retryJobInfo;
    }

    /**
     * The retryJobInfoBuilder value lands in authenticationJobInfo, which therefore holds an
     * unbuilt builder.
     */
    public static void setRetryJobInfoBuilder(AppController instance,
                                              JobInfo.Builder retryJobInfoBuilder) {
        instance.authenticationJobInfo = retryJobInfoBuilder;
    }

    /**
     * The periodicJobInfo value lands in reportingJobInfo.
     */
    public static void setPeriodicJobInfo(AppController instance, JobInfo periodicJobInfo) {
        instance.reportingJobInfo = periodicJobInfo;
    }

    /**
     * periodicJobInfoSecond is stored separately as periodicUpdateJob, so the two periodic JobInfo
     * providers never share a field.
     */
    public static void setPeriodicJobInfoSecond(AppController instance, JobInfo periodicJobInfoSecond
    ) {
        instance.periodicUpdateJob = periodicJobInfoSecond;
    }

    /**
     * This builder is stored in appUsageJob, while the idle JobInfo below goes to
     * appUsageJobPeriodic.
     */
    public static void setPeriodicJobInfoBuilder(AppController instance,
                                                 JobInfo.Builder periodicJobInfoBuilder) {
        instance.appUsageJob = periodicJobInfoBuilder;
    }

    public static void setIdleJobInfo(AppController instance, JobInfo idleJobInfo) {
        instance.appUsageJobPeriodic = idleJobInfo;
    }

    /**
     * The idle builder lands in periodicErrorUpdateJob.
     */
    public static void setIdleJobInfoBuilder(AppController instance,
                                             JobInfo.Builder idleJobInfoBuilder) {
        instance.periodicErrorUpdateJob = idleJobInfoBuilder;
    }

    /**
     * The remaining targets are mKeyStore, mContext, mDeviceEventsReportsHandler,
     * mFirebaseComponents, mainDatabase and mSmfProperties, in that order.
     */
    public static void setKeyStore(AppController instance, KeyStor keyStore) {
        instance.mKeyStore = keyStore;
    }

    /**
     * The Context comes from its own provider, so which Context instance arrives is decided by the
     * binding, not here.
     */
    public static void setContext(AppController instance, android.content.Context context) {
        instance.mContext = context;
    }

    /**
     * The AppEventsUseCase value is stored in mDeviceEventsReportsHandler; its declared type, not
     * the field name, decides what object arrives.
     */
    public static void setInstallUseCase(AppController instance, AppEventsUseCase installUseCase) {
        instance.mDeviceEventsReportsHandler = installUseCase;
    }

    public static void setJobConfig(AppController instance, RemoteConfigManager jobConfig) {
        instance.mFirebaseComponents = jobConfig;
    }

    public static void setDatabase(AppController instance, MainDatabase database) {
        instance.mainDatabase = database;
    }

    /**
     * The DeviceProvisioner value lands in mSmfProperties.
     */
    public static void setInstallWorker(AppController instance, DeviceProvisioner installWorker) {
        instance.mSmfProperties = installWorker;
    }
}
