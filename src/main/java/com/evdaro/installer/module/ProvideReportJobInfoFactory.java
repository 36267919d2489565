/*
 * Supplies the report JobInfo by calling provideReportJobInfo on a JobModuleHelper instance with a
 * Context and Preferences taken from providers. Each get() resolves both providers, context first,
 * then calls the helper and null-checks the result. On null it throws NullPointerException with
 * the fixed message. The static method offers the same call to callers holding plain values.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideReportJobInfoFactory implements Factory<JobInfo> {
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  /**
   * Stores its arguments as given: neither the helper nor the providers are checked for null or
   * invoked here.
   */
  public ProvideReportJobInfoFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideReportJobInfo();
  }

  /**
   * Nothing is memoised, so two requests produce two helper calls.
   */
  public JobInfo provideReportJobInfo() {
    return Preconditions.checkNotNull(
            module.provideReportJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideReportJobInfoFactory create(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    return new ProvideReportJobInfoFactory(module, context, preferences);
  }

  public static JobInfo provideReportJobInfo(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideReportJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
