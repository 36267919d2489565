/*
 * Creates an EventBus around an Android JobScheduler fetched from the provider, making a new
 * EventBus on every get().
 */
package com.evdaro.w.installer.scheduling;

import android.app.job.JobScheduler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SchedulerFactory implements Factory<EventBus> {
  private final Provider<JobScheduler> jobSchedulerProvider;

  public SchedulerFactory(Provider<JobScheduler> jobSchedulerProvider) {
    this.jobSchedulerProvider = jobSchedulerProvider;
  }

  @Override
  public EventBus get() {
    // The JobScheduler is requested only here, so building the factory does not touch it.
    return new EventBus(jobSchedulerProvider.get());
  }

  public static SchedulerFactory create(Provider<JobScheduler> jobSchedulerProvider) {
    return new SchedulerFactory(jobSchedulerProvider);
  }
}
