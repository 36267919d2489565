/*
 * Supplies a JobInfo.Builder by calling provideAuthenticationJobBuilder on a
 * JobModule.JobModuleHelper with the injected Context and Preferences. The helper instance is kept
 * for all calls, while both providers are read anew on each get().
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobInfoBuilderFactory implements Factory<JobInfo.Builder> {
  private final JobModule.JobModuleHelper jobInfoModule;

  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  public JobInfoBuilderFactory(JobModule.JobModuleHelper jobInfoModule,
      Provider<Context> contextProvider, Provider<Preferences> preferencesProvider) {
    this.jobInfoModule = jobInfoModule;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public JobInfo.Builder get() {
    // The Context is resolved before Preferences, following Java's left-to-right argument order.
    return provideJobInfoBuilder(jobInfoModule, contextProvider.get(), preferencesProvider.get());
  }

  public static JobInfoBuilderFactory create(JobModule.JobModuleHelper jobInfoModule,
      Provider<Context> contextProvider, Provider<Preferences> preferencesProvider) {
    return new JobInfoBuilderFactory(jobInfoModule, contextProvider, preferencesProvider);
  }

  /**
   * Delegates to provideAuthenticationJobBuilder, the helper's method for this binding; a null
   * builder from it throws NullPointerException with the message below.
   */
  public static JobInfo.Builder provideJobInfoBuilder(JobModule.JobModuleHelper instance, Context context, Preferences preferences) {
    return Preconditions.checkNotNull(instance.provideAuthenticationJobBuilder(context, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
