/*
 * Builds a KeyStor in two steps. get passes a Context and a Preferences from their providers to
 * the constructor, then sets the mJNIHelper field through KeyStor_MembersInjector's static setter.
 * newKeyStor runs only the constructor step, so a KeyStor from it has mJNIHelper unset until it is
 * injected separately.
 */
package com.evdaro.w.installer.security;

import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeyStor_Factory implements Factory<KeyStor> {
  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<JNIHelper> jniHelperProvider;

  public KeyStor_Factory(Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider, Provider<JNIHelper> jniHelperProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.jniHelperProvider = jniHelperProvider;
  }

  @Override
  public KeyStor get() {
    // The constructor's arguments are resolved before the JNIHelper. If the JNIHelper provider
    // throws, the KeyStor already built here is discarded.
    KeyStor instance = new KeyStor(contextProvider.get(), preferencesProvider.get());
    KeyStor_MembersInjector.injectMJNIHelper(instance, jniHelperProvider.get());
    return instance;
  }

  public static KeyStor_Factory create(Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider, Provider<JNIHelper> jniHelperProvider) {
    return new KeyStor_Factory(contextProvider, preferencesProvider, jniHelperProvider);
  }

  public static KeyStor newKeyStor(Context context, Preferences preferences) {
    return new KeyStor(context, preferences);
  }
}
