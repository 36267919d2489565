/*
 * Supplies an AppController from the no-argument static JobModule.provideAppController,
 * null-checked, through a single shared factory instance.
 */
package com.evdaro.installer.module;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideEmptyFactory implements Factory<AppController> {
  @Override
  public AppController get() {
    return provideEmpty();
  }

  public AppController provideEmpty() {
    return Preconditions.checkNotNull(
            JobModule.provideAppController(), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * One instance is enough because the factory has no fields that could differ. create() always
   * returns this same object.
   */
  private static final ProvideEmptyFactory INSTANCE = new ProvideEmptyFactory();

  public static ProvideEmptyFactory create() {
    return INSTANCE;
  }

  /**
   * Static counterpart of provideEmpty(); it needs no factory instance.
   */
  public static AppController proxyProvideEmpty() {
    return Preconditions.checkNotNull(
            JobModule.provideAppController(), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
