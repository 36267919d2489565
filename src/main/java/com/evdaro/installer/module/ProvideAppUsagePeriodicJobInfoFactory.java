/*
 * Supplies the app usage periodic JobInfo by calling provideAppUsagePeriodicJobInfo on a
 * JobModuleHelper held by the factory, with a Context and Preferences resolved from providers at
 * each request. Results pass through Preconditions.checkNotNull. It returns a non-null JobInfo
 * unchanged and otherwise throws NullPointerException with the fixed message.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideAppUsagePeriodicJobInfoFactory implements Factory<JobInfo> {
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  /**
   * Takes the helper as a plain value but the other two dependencies as providers. Only the helper
   * is fixed; the others are resolved on each call.
   */
  public ProvideAppUsagePeriodicJobInfoFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideAppUsagePeriodicJobInfo();
  }

  public JobInfo provideAppUsagePeriodicJobInfo() {
    // The arguments are evaluated context first, then preferences, before the helper method runs.
    return Preconditions.checkNotNull(
            module.provideAppUsagePeriodicJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideAppUsagePeriodicJobInfoFactory create(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    return new ProvideAppUsagePeriodicJobInfoFactory(module, context, preferences);
  }

  public static JobInfo provideAppUsagePeriodicJobInfo(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideAppUsagePeriodicJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
