/*
 * Supplies a JobInfo by invoking provideInstallationJobInfo on the JobModuleHelper given at
 * construction, with the Context and Preferences read from providers on each request. The result
 * is checked for null before it is returned.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobInfoFactory implements Factory<JobInfo> {
  private final JobModuleHelper module;

  /**
   * Resolved at each get(), not at construction, so the Context used is whatever the provider
   * returns at request time.
   */
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideJobInfoFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideJobInfo();
  }

  public JobInfo provideJobInfo() {
    // This helper call is shared with the static provideJobInfo. A null result throws
    // NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
            module.provideInstallationJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideJobInfoFactory create(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    return new ProvideJobInfoFactory(module, context, preferences);
  }

  /**
   * Static route for callers that already hold a helper, a Context and Preferences.
   */
  public static JobInfo provideJobInfo(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideInstallationJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
