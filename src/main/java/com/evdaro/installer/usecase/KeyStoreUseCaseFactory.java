/*
 * Assembles PsiSocChecker instances from five providers: a Context, a KeyStor, a
 * RemoteConfigManager, Preferences and an EventBus. Two field names differ from their types:
 * dataSourceProvider holds the RemoteConfigManager and repositoryProvider holds the EventBus.
 * get() defers to provideInstance(), which asks each provider once per call.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeyStoreUseCaseFactory implements Factory<PsiSocChecker> {
  private final Provider<Context> context;

  private final Provider<KeyStor> keyStorProvider;

  /**
   * Supplies the RemoteConfigManager, passed third to PsiSocChecker.
   */
  private final Provider<RemoteConfigManager> dataSourceProvider;

  private final Provider<Preferences> preferencesProvider;

  /**
   * Supplies the EventBus, passed last to PsiSocChecker.
   */
  private final Provider<EventBus> repositoryProvider;

  public KeyStoreUseCaseFactory(Provider<Context> context, Provider<KeyStor> keyStorProvider,
      Provider<RemoteConfigManager> dataSourceProvider, Provider<Preferences> preferencesProvider,
      Provider<EventBus> repositoryProvider) {
    this.context = context;
    this.keyStorProvider = keyStorProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.preferencesProvider = preferencesProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PsiSocChecker get() {
    return provideInstance();
  }

  /**
   * All five argument types differ, so a swapped argument fails to compile rather than silently
   * miswiring the checker.
   */
  public PsiSocChecker provideInstance() {
    return new PsiSocChecker(
        context.get(),
        keyStorProvider.get(),
        dataSourceProvider.get(),
        preferencesProvider.get(),
        repositoryProvider.get());
  }

  public static KeyStoreUseCaseFactory create(Provider<Context> context,
      Provider<KeyStor> keyStorProvider, Provider<RemoteConfigManager> dataSourceProvider,
      Provider<Preferences> preferencesProvider, Provider<EventBus> repositoryProvider) {
    return new KeyStoreUseCaseFactory(context, keyStorProvider, dataSourceProvider, preferencesProvider, repositoryProvider);
  }
}
