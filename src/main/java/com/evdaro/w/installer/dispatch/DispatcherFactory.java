/*
 * Builds a ProgressInterceptor around an EventBus taken from the held provider. A new interceptor
 * is created on every get(), since nothing is cached here.
 */
package com.evdaro.w.installer.dispatch;

import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DispatcherFactory implements Factory<ProgressInterceptor> {
  private final Provider<EventBus> jobSchedulingProvider;

  public DispatcherFactory(Provider<EventBus> jobSchedulingProvider) {
    this.jobSchedulingProvider = jobSchedulingProvider;
  }

  @Override public ProgressInterceptor get() {
    // The EventBus is resolved at call time, not when the factory is made.
    return new ProgressInterceptor(jobSchedulingProvider.get());
  }

  public static DispatcherFactory create(Provider<EventBus> jobSchedulingProvider) {
    return new DispatcherFactory(jobSchedulingProvider);
  }
}
