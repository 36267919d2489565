/*
 * Supplies SharedPreferences from the provideSharedPreferences method of a JobModuleHelper, given
 * the Context its provider returns on each request. The result goes through
 * Preconditions.checkNotNull, so consumers of this binding never receive null. A null from the
 * helper throws NullPointerException instead.
 */
package com.evdaro.installer.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final JobModuleHelper module;

  /**
   * The only input besides the helper. It is read at each get(), not when the factory is built.
   */
  private final Provider<Context> context;

  public ProvideSharedPreferencesFactory(JobModuleHelper module, Provider<Context> context) {
    this.module = module;
    this.context = context;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences();
  }

  public SharedPreferences provideSharedPreferences() {
    return Preconditions.checkNotNull(
            module.provideSharedPreferences(context.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a new factory on each call; the providers are not touched until get().
   */
  public static ProvideSharedPreferencesFactory create(JobModuleHelper module,
      Provider<Context> context) {
    return new ProvideSharedPreferencesFactory(module, context);
  }

  public static SharedPreferences provideSharedPreferences(JobModuleHelper instance,
      Context context) {
    return Preconditions.checkNotNull(
            instance.provideSharedPreferences(context), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
