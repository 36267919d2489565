/*
 * Supplies SharedPreferences for dependency injection. On each call, get asks the Context provider
 * for a Context and passes it to JobModule.provideSharedPreferences. The static
 * provideSharedPreferences throws with a fixed message instead of returning null.
 */
package com.evdaro.installer.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final Provider<Context> contextProvider;

  public SharedPreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences(contextProvider.get());
  }

  public static SharedPreferencesFactory create(Provider<Context> contextProvider) {
    return new SharedPreferencesFactory(contextProvider);
  }

  public static SharedPreferences provideSharedPreferences(Context context) {
    return Preconditions.checkNotNull(JobModule.provideSharedPreferences(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
