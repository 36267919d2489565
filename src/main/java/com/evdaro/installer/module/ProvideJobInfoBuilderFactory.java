/*
 * Supplies a JobInfo.Builder from the providePeriodicErrorUpdateJobBuilder method of a
 * JobModuleHelper, using a Context and Preferences obtained from providers each time get() runs.
 * The builder is returned only after Preconditions.checkNotNull, so a null from the helper stops
 * injection with a NullPointerException. No builder is stored, so separate requests trigger
 * separate helper calls.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobInfoBuilderFactory implements Factory<JobInfo.Builder> {
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideJobInfoBuilderFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return provideJobInfoBuilder();
  }

  public JobInfo.Builder provideJobInfoBuilder() {
    // Uses the same helper method as the static provideJobInfoBuilder below, so any change to
    // where this builder comes from must be made in both places.
    return Preconditions.checkNotNull(
            module.providePeriodicErrorUpdateJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideJobInfoBuilderFactory create(JobModuleHelper module,
      Provider<Context> context, Provider<Preferences> preferences) {
    return new ProvideJobInfoBuilderFactory(module, context, preferences);
  }

  /**
   * Lets callers that hold plain values and their own helper instance skip the providers.
   */
  public static JobInfo.Builder provideJobInfoBuilder(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.providePeriodicErrorUpdateJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
