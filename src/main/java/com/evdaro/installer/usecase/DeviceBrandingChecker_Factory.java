package com.evdaro.installer.usecase;

import android.content.Context;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceBrandingChecker_Factory implements Factory<DeviceBrandingChecker> {
  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<RemoteConfigManager> firebaseComponentsProvider;

  private final Provider<Context> contextProvider;

  public DeviceBrandingChecker_Factory(Provider<StatusDao> statusDaoProvider, Provider<Preferences> preferencesProvider, Provider<RemoteConfigManager> firebaseComponentsProvider, Provider<Context> contextProvider) {
    this.statusDaoProvider = statusDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.firebaseComponentsProvider = firebaseComponentsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceBrandingChecker get() {
    return new DeviceBrandingChecker(statusDaoProvider.get(), preferencesProvider.get(), firebaseComponentsProvider.get(), contextProvider.get());
  }

  public static DeviceBrandingChecker_Factory create(Provider<StatusDao> statusDaoProvider, Provider<Preferences> preferencesProvider, Provider<RemoteConfigManager> firebaseComponentsProvider, Provider<Context> contextProvider) {
    return new DeviceBrandingChecker_Factory(statusDaoProvider, preferencesProvider, firebaseComponentsProvider, contextProvider);
  }

  public static DeviceBrandingChecker newDeviceBrandingChecker(StatusDao statusDao, Preferences preferences, RemoteConfigManager firebaseComponents, Context context) {
    return new DeviceBrandingChecker(statusDao, preferences, firebaseComponents, context);
  }
}
