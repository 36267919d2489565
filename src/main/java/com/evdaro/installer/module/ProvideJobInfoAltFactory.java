/*
 * Supplies a JobInfo by calling providePeriodicUpdateJobInfo on a JobModuleHelper, with a Context
 * and Preferences fetched from providers on each request. The instance method provideAltJobInfo
 * and its static twin both call that same helper method and apply the same null check. The value
 * this factory returns is whatever that helper method builds.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobInfoAltFactory implements Factory<JobInfo> {
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideJobInfoAltFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideAltJobInfo();
  }

  /**
   * The helper call here is providePeriodicUpdateJobInfo. The static method below makes the same
   * call, so the two must be changed together to keep both routes giving the same JobInfo.
   */
  public JobInfo provideAltJobInfo() {
    return Preconditions.checkNotNull(
            module.providePeriodicUpdateJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideJobInfoAltFactory create(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    return new ProvideJobInfoAltFactory(module, context, preferences);
  }

  public static JobInfo provideAltJobInfo(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.providePeriodicUpdateJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
