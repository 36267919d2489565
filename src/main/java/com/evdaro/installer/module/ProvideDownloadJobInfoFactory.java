/*
 * Routes requests for the download JobInfo to the provideDownloadJobInfo method of a
 * JobModuleHelper instance. It feeds that method the current Context and Preferences from the
 * providers and rejects a null result. Two paths reach the call: get() through the stored fields,
 * and the static method through explicit arguments.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideDownloadJobInfoFactory implements Factory<JobInfo> {
  /**
   * Supplied once at construction and reused for every get(). This factory never replaces it.
   */
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideDownloadJobInfoFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideDownloadJobInfo();
  }

  public JobInfo provideDownloadJobInfo() {
    return Preconditions.checkNotNull(
            module.provideDownloadJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Factories are not cached: every call returns a new one bound to the given helper and
   * providers.
   */
  public static ProvideDownloadJobInfoFactory create(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    return new ProvideDownloadJobInfoFactory(module, context, preferences);
  }

  public static JobInfo provideDownloadJobInfo(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideDownloadJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
