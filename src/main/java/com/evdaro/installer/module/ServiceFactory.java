/*
 * Supplies an AppController for Dagger by calling provideAppController on a held
 * JobModule.JobModuleHelper. Both get and the static overload reject a null result through
 * Preconditions.checkNotNull, which throws a NullPointerException.
 */
package com.evdaro.installer.module;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceFactory implements Factory {
  private final JobModule.JobModuleHelper module;

  public ServiceFactory(JobModule.JobModuleHelper module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return provideService();
  }

  public AppController provideService() {
    return Preconditions.checkNotNull(module.provideAppController(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceFactory create(JobModule.JobModuleHelper module) {
    return new ServiceFactory(module);
  }

  /**
   * Same call as provideService, for callers that already hold the helper.
   */
  public static AppController provideService(JobModule.JobModuleHelper instance) {
    return Preconditions.checkNotNull(instance.provideAppController(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
