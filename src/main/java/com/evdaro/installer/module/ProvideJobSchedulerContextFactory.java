/*
 * Supplies a JobScheduler by passing the Context from its only provider to the static
 * JobModule.provideJobScheduler and rejecting null. Unlike the job factories beside it, it needs
 * no Preferences. It keeps no scheduler between calls, so each get() repeats the module call.
 */
package com.evdaro.installer.module;

import android.app.job.JobScheduler;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobSchedulerContextFactory implements Factory<JobScheduler> {
  private final Provider<Context> context;

  /**
   * Stores the provider without calling it; the Context is first requested inside get().
   */
  public ProvideJobSchedulerContextFactory(Provider<Context> context) {
    this.context = context;
  }

  @Override
  public JobScheduler get() {
    return provideContextJobScheduler();
  }

  public JobScheduler provideContextJobScheduler() {
    return Preconditions.checkNotNull(
            JobModule.provideJobScheduler(context.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideJobSchedulerContextFactory create(Provider<Context> context) {
    return new ProvideJobSchedulerContextFactory(context);
  }

  /**
   * Static form that takes the Context directly, with the same null check as the instance method.
   */
  public static JobScheduler provideContextJobScheduler(Context context) {
    return Preconditions.checkNotNull(
            JobModule.provideJobScheduler(context), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
