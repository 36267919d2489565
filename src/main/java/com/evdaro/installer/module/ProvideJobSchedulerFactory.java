/*
 * Supplies a JobScheduler from the provideJobScheduler method of a JobModuleHelper instance, using
 * the Context its provider returns at request time. The helper is set once at construction. The
 * returned scheduler goes through Preconditions.checkNotNull, so a null ends in
 * NullPointerException with the fixed message.
 */
package com.evdaro.installer.module;

import android.app.job.JobScheduler;
import android.content.Context;

import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobSchedulerFactory implements Factory<JobScheduler> {
  private final JobModuleHelper module;

  /**
   * The only per-request input, fetched on each get().
   */
  private final Provider<Context> context;

  public ProvideJobSchedulerFactory(JobModuleHelper module, Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  @Override
  public JobScheduler get() {
    return provideJobScheduler();
  }

  public JobScheduler provideJobScheduler() {
    return Preconditions.checkNotNull(
            module.provideJobScheduler(context.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideJobSchedulerFactory create(JobModuleHelper module,
      Provider<Context> context) {
    return new ProvideJobSchedulerFactory(module, context);
  }

  /**
   * Static counterpart for callers that hold the helper and the Context themselves.
   */
  public static JobScheduler provideJobScheduler(JobModuleHelper instance, Context context) {
    return Preconditions.checkNotNull(
            instance.provideJobScheduler(context), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
