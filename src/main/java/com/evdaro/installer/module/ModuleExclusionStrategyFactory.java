/*
 * Supplies an ExclusionStrategy for Dagger through provideExclusionStrategy on a held
 * GsonModule.Companion instance, where ExclusionStrategyFactory calls the static GsonModule method
 * instead. Preconditions.checkNotNull turns a null result into a NullPointerException.
 */
package com.evdaro.installer.module;

import com.google.gson.ExclusionStrategy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleExclusionStrategyFactory implements Factory {
  private final GsonModule.Companion module;

  public ModuleExclusionStrategyFactory(GsonModule.Companion module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return provideExclusionStrategy();
  }

  public ExclusionStrategy provideExclusionStrategy() {
    return Preconditions.checkNotNull(module.provideExclusionStrategy(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ModuleExclusionStrategyFactory create(GsonModule.Companion module) {
    return new ModuleExclusionStrategyFactory(module);
  }

  /**
   * Same call as the instance method, for callers that hold the module themselves.
   */
  public static ExclusionStrategy provideExclusionStrategy(GsonModule.Companion module) {
    return Preconditions.checkNotNull(module.provideExclusionStrategy(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
