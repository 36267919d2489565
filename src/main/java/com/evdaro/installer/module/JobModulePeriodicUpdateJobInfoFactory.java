/*
 * Supplies the periodic update JobInfo. get() resolves the Context and Preferences providers,
 * hands both to the static JobModule.providePeriodicUpdateJobInfo, and returns the result after a
 * null check that throws NullPointerException on null.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModulePeriodicUpdateJobInfoFactory implements Factory<JobInfo> {
  private final Provider<Context> context;

  /**
   * Stored as a provider, not a value, so the Preferences instance is fetched at request time
   * rather than when the factory is built.
   */
  private final Provider<Preferences> preferences;

  public JobModulePeriodicUpdateJobInfoFactory(Provider<Context> context, Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return providePeriodicUpdateJobInfo();
  }

  public JobInfo providePeriodicUpdateJobInfo() {
    return Preconditions.checkNotNull(
            JobModule.providePeriodicUpdateJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call builds a separate factory around the given providers. The providers themselves are
   * not invoked here.
   */
  public static JobModulePeriodicUpdateJobInfoFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModulePeriodicUpdateJobInfoFactory(context, preferences);
  }

  public static JobInfo providePeriodicUpdateJobInfo(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.providePeriodicUpdateJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
