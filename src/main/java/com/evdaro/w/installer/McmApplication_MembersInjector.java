/*
 * Dagger members injector that fills the injected fields of an McmApplication from two providers.
 * create wraps the providers. On each call, injectMembers asks each provider for a value, hands
 * the dispatching injector to the base application's injector, and then assigns preferences.
 */
package com.evdaro.w.installer;

import com.evdaro.w.installer.model.Preferences;

import dagger.MembersInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class McmApplication_MembersInjector implements MembersInjector<McmApplication> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  private final Provider<Preferences> preferencesProvider;

  public McmApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<Preferences> preferencesProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static MembersInjector<McmApplication> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider,
      Provider<Preferences> preferencesProvider) {
    return new McmApplication_MembersInjector(
        androidInjectorProvider, preferencesProvider);
  }

  @Override
  public void injectMembers(McmApplication instance) {
    // The application's injector is set first, then preferences is assigned.
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
    injectPreferences(instance, preferencesProvider.get());
  }

  /**
   * Writes the field directly, so the field cannot be private; it assigns whatever value it is
   * given.
   */
  public static void injectPreferences(McmApplication instance, Preferences preferences) {
    instance.preferences = preferences;
  }
}
