/*
 * Creates fully populated AppController objects for Dagger. The constructor only stores eighteen
 * providers and does no other work. Each get() asks every provider for one value and writes it
 * into a brand-new AppController through the static setters of ScheduledJobs_MembersInjector.
 * Whether two controllers share the same JobScheduler, for example, depends on how each provider
 * is scoped, not on this class.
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

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScheduledJobs_Factory implements Factory<AppController> {
  /**
   * Each provider is asked once per get() call. Which AppController field a value lands in is
   * decided by the matching injector setter, not by this field's name.
   */
  private final Provider<Preferences> preferences;

  private final Provider<MobileIDPreferences> mobileIdPreferences;

  private final Provider<JobScheduler> jobScheduler;

  private final Provider<JobInfo> jobInfo;

  /**
   * Three of the providers yield JobInfo.Builder objects rather than built JobInfo values, and
   * these builders are handed over unbuilt.
   */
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
   * Parameter order must match create() and every call site. Neighbouring parameters share types
   * (several JobInfo and JobInfo.Builder providers), so a swap still compiles but injects the
   * wrong job.
   */
  public ScheduledJobs_Factory(Provider<Preferences> preferences,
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
   * Satisfies Provider.get() by delegating, so each call returns a new AppController rather than a
   * cached one.
   */
  @Override
  public AppController get() {
    return createJobs();
  }

  public AppController createJobs() {
    // The controller is built with its no-argument constructor and filled afterwards, so its
    // fields are unset until all the setter calls below have run. If a provider throws partway,
    // the half-filled instance is never returned.
    AppController instance = new AppController();
    // Going through the injector's static setters keeps the provider-to-field mapping in one
    // place, shared with injectMembers.
    ScheduledJobs_MembersInjector.setPreferences(instance, preferences.get());
    ScheduledJobs_MembersInjector.setMobileIdPreferences(instance, mobileIdPreferences.get());
    ScheduledJobs_MembersInjector.setJobScheduler(instance, jobScheduler.get());
    ScheduledJobs_MembersInjector.setJobInfo(instance, jobInfo.get());
    ScheduledJobs_MembersInjector.setJobInfoBuilder(instance, jobInfoBuilder.get());
    ScheduledJobs_MembersInjector.setRetryJobInfo(instance, retryJobInfo.get());
    ScheduledJobs_MembersInjector.setRetryJobInfoBuilder(instance, retryJobInfoBuilder.get());
    ScheduledJobs_MembersInjector.setPeriodicJobInfo(instance, periodicJobInfo.get());
    ScheduledJobs_MembersInjector.setPeriodicJobInfoSecond(instance, periodicJobInfoSecond.get());
    ScheduledJobs_MembersInjector.setPeriodicJobInfoBuilder(instance, periodicJobInfoBuilder.get());
    ScheduledJobs_MembersInjector.setIdleJobInfo(instance, idleJobInfo.get());
    ScheduledJobs_MembersInjector.setIdleJobInfoBuilder(instance, idleJobInfoBuilder.get());
    ScheduledJobs_MembersInjector.setKeyStore(instance, keyStore.get());
    ScheduledJobs_MembersInjector.setContext(instance, context.get());
    ScheduledJobs_MembersInjector.setInstallUseCase(instance, installUseCase.get());
    ScheduledJobs_MembersInjector.setJobConfig(instance, jobConfig.get());
    ScheduledJobs_MembersInjector.setDatabase(instance, database.get());
    ScheduledJobs_MembersInjector.setInstallWorker(instance, installWorker.get());
    return instance;
  }

  /**
   * Equivalent to the constructor, with the same order-sensitive parameter list.
   */
  public static ScheduledJobs_Factory create(Provider<Preferences> preferences,
      Provider<MobileIDPreferences> mobileIdPreferences, Provider<JobScheduler> jobScheduler,
      Provider<JobInfo> jobInfo, Provider<JobInfo.Builder> jobInfoBuilder,
      Provider<JobInfo> retryJobInfo, Provider<JobInfo.Builder> retryJobInfoBuilder,
      Provider<JobInfo> periodicJobInfo, Provider<JobInfo> periodicJobInfoSecond,
      Provider<JobInfo.Builder> periodicJobInfoBuilder, Provider<JobInfo> idleJobInfo,
      Provider<JobInfo.Builder> idleJobInfoBuilder, Provider<KeyStor> keyStore,
      Provider<Context> context, Provider<AppEventsUseCase> installUseCase,
      Provider<RemoteConfigManager> jobConfig, Provider<MainDatabase> database,
      Provider<DeviceProvisioner> installWorker) {
    return new ScheduledJobs_Factory(preferences, mobileIdPreferences, jobScheduler, jobInfo, jobInfoBuilder, retryJobInfo, retryJobInfoBuilder, periodicJobInfo, periodicJobInfoSecond, periodicJobInfoBuilder, idleJobInfo, idleJobInfoBuilder, keyStore, context, installUseCase, jobConfig, database, installWorker);
  }

  /**
   * The returned controller carries none of the values the providers supply.
   * ScheduledJobs_MembersInjector.injectMembers can fill it afterwards.
   */
  public static AppController createEmpty() {
    return new AppController();
  }
}
