/*
 * Turns a Context and Preferences, fetched from providers on each request, into a JobInfo.Builder
 * via the static JobModule.provideRegistrationJobBuilder. The factory keeps no state beyond the
 * two providers, so repeated get() calls repeat the whole lookup and module call. A null result
 * always ends in a NullPointerException with the fixed message.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleRegistrationJobBuilderFactory implements Factory<JobInfo.Builder> {
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModuleRegistrationJobBuilderFactory(Provider<Context> context,
      Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return provideRegistrationJobBuilder();
  }

  /**
   * Shared by get() and by direct callers, so both reach the same checked result.
   */
  public JobInfo.Builder provideRegistrationJobBuilder() {
    return Preconditions.checkNotNull(
            JobModule.provideRegistrationJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleRegistrationJobBuilderFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModuleRegistrationJobBuilderFactory(context, preferences);
  }

  public static JobInfo.Builder provideRegistrationJobBuilder(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideRegistrationJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
