/*
 * Produces a JobInfo.Builder for the periodic error update binding by reading a Context and
 * Preferences from its providers and delegating to the static
 * JobModule.providePeriodicErrorUpdateJobBuilder. The returned builder goes through
 * Preconditions.checkNotNull, so a null from the module surfaces here as a NullPointerException
 * instead of reaching the class being injected.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModulePeriodicErrorUpdateJobBuilderFactory implements Factory<JobInfo.Builder> {
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModulePeriodicErrorUpdateJobBuilderFactory(Provider<Context> context,
      Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return providePeriodicErrorUpdateJobBuilder();
  }

  public JobInfo.Builder providePeriodicErrorUpdateJobBuilder() {
    // Both providers are asked on every call, context first. No builder is kept between calls, so
    // two injections each get the result of a separate module call.
    return Preconditions.checkNotNull(
            JobModule.providePeriodicErrorUpdateJobBuilder(
                    context.get(), 
                    preferences.get()
            ), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModulePeriodicErrorUpdateJobBuilderFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModulePeriodicErrorUpdateJobBuilderFactory(context, preferences);
  }

  /**
   * Usable without a factory instance; the arguments go straight to the module method.
   */
  public static JobInfo.Builder providePeriodicErrorUpdateJobBuilder(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.providePeriodicErrorUpdateJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
