/*
 * Supplies a finished JobInfo by passing the Context and Preferences from its providers to the
 * static JobModule.provideAppUsagePeriodicJobInfo. A null result becomes a NullPointerException
 * carrying the fixed message, so consumers of this binding never see null. The instance holds only
 * the two providers, so one factory can serve repeated requests, each making a fresh module call.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleAppUsagePeriodicJobInfoFactory implements Factory<JobInfo> {
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModuleAppUsagePeriodicJobInfoFactory(Provider<Context> context, Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideAppUsagePeriodicJobInfo();
  }

  public JobInfo provideAppUsagePeriodicJobInfo() {
    // context.get() runs before preferences.get() because Java evaluates arguments left to right,
    // and both are fetched anew on each call.
    return Preconditions.checkNotNull(
            JobModule.provideAppUsagePeriodicJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleAppUsagePeriodicJobInfoFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModuleAppUsagePeriodicJobInfoFactory(context, preferences);
  }

  public static JobInfo provideAppUsagePeriodicJobInfo(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideAppUsagePeriodicJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
