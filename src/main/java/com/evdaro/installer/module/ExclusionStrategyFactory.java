/*
 * Hands out one shared stateless factory whose get and provideExclusionStrategy call the static
 * GsonModule.provideExclusionStrategy. The static providePlainExclusionStrategy makes the same
 * call without needing the factory. In both, Preconditions.checkNotNull turns a null result into a
 * NullPointerException carrying the message shown.
 */
package com.evdaro.installer.module;

import com.google.gson.ExclusionStrategy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExclusionStrategyFactory implements Factory {
  /**
   * Holds no state, so create can return this one object to every caller.
   */
  private static final ExclusionStrategyFactory INSTANCE = new ExclusionStrategyFactory();

  @Override
  public Object get() {
    return provideExclusionStrategy();
  }

  public ExclusionStrategy provideExclusionStrategy() {
    return Preconditions.checkNotNull(GsonModule.provideExclusionStrategy(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ExclusionStrategyFactory create() {
    return INSTANCE;
  }

  public static ExclusionStrategy providePlainExclusionStrategy() {
    return Preconditions.checkNotNull(GsonModule.provideExclusionStrategy(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
