/*
 * Supplies a JobInfo.Builder to the injection graph. It takes the current Context and Preferences
 * from its two providers, passes them to the static JobModule.provideAppUsageJobBuilder, and
 * rejects a null result. Nothing is cached, so each get() reads both providers again and repeats
 * the module call.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleAppUsageJobBuilderFactory implements Factory<JobInfo.Builder> {
  /**
   * Read lazily: the constructor only stores the provider, and the Context is fetched on every
   * request.
   */
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModuleAppUsageJobBuilderFactory(Provider<Context> context,
      Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return provideAppUsageJobBuilder();
  }

  public JobInfo.Builder provideAppUsageJobBuilder() {
    return Preconditions.checkNotNull(
            JobModule.provideAppUsageJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleAppUsageJobBuilderFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModuleAppUsageJobBuilderFactory(context, preferences);
  }

  /**
   * Takes ready values instead of providers, so a caller that already holds a Context and
   * Preferences gets the same null check without building a factory.
   */
  public static JobInfo.Builder provideAppUsageJobBuilder(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideAppUsageJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
