/*
 * Supplies an Android JobInfo for dependency injection. On each call, get asks the two providers
 * for a Context and a Preferences and passes them to JobModule.provideReportJobInfo. The static
 * create and provideJobInfo methods let callers build the factory, or reach the same null check
 * without providers.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobInfoFactory implements Factory<JobInfo> {
  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  public JobInfoFactory(Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public JobInfo get() {
    return provideJobInfo(contextProvider.get(), preferencesProvider.get());
  }

  public static JobInfoFactory create(Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider) {
    return new JobInfoFactory(contextProvider, preferencesProvider);
  }

  /**
   * Preconditions.checkNotNull throws a NullPointerException with the message below if the module
   * method returns null, so get never hands out null.
   */
  public static JobInfo provideJobInfo(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(JobModule.provideReportJobInfo(context, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
