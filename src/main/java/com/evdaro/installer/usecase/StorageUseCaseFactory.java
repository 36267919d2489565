/*
 * Creates AppUsageUseCase objects in two steps. The constructor takes a DeviceApi, Preferences, a
 * Context and an AppUsageDao; then StorageUseCaseMembersInjector's static setter assigns the
 * KeyStor field. get() runs both steps through provideInstance(), while newInstance() runs only
 * the constructor step and leaves the key store to the caller.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.api.DeviceApi;
import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageUseCaseFactory implements Factory<AppUsageUseCase> {
  private final Provider<DeviceApi> deviceApiProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  private final Provider<AppUsageDao> appUsageDaoProvider;

  /**
   * Read only after the constructor call, for the field-injection step.
   */
  private final Provider<KeyStor> keyStorProvider;

  public StorageUseCaseFactory(Provider<DeviceApi> deviceApiProvider,
      Provider<Preferences> preferencesProvider, Provider<Context> contextProvider,
      Provider<AppUsageDao> appUsageDaoProvider, Provider<KeyStor> keyStorProvider) {
    this.deviceApiProvider = deviceApiProvider;
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
    this.appUsageDaoProvider = appUsageDaoProvider;
    this.keyStorProvider = keyStorProvider;
  }

  @Override
  public AppUsageUseCase get() {
    return provideInstance();
  }

  /**
   * The four constructor dependencies are fetched before the KeyStor. A failure in the KeyStor
   * provider therefore happens after the AppUsageUseCase already exists, and that instance is then
   * discarded.
   */
  public AppUsageUseCase provideInstance() {
    AppUsageUseCase instance = new AppUsageUseCase(deviceApiProvider.get(), preferencesProvider.get(), contextProvider.get(), appUsageDaoProvider.get());
    StorageUseCaseMembersInjector.setKeyStore(instance, keyStorProvider.get());
    return instance;
  }

  public static StorageUseCaseFactory create(Provider<DeviceApi> deviceApiProvider,
      Provider<Preferences> preferencesProvider, Provider<Context> contextProvider,
      Provider<AppUsageDao> appUsageDaoProvider, Provider<KeyStor> keyStorProvider) {
    return new StorageUseCaseFactory(deviceApiProvider, preferencesProvider, contextProvider, appUsageDaoProvider, keyStorProvider);
  }

  /**
   * Does not touch mKeyStore; pair it with StorageUseCaseMembersInjector.setKeyStore when the key
   * store is needed.
   */
  public static AppUsageUseCase newInstance(DeviceApi deviceApi, Preferences preferences,
      Context context, AppUsageDao appUsageDao) {
    return new AppUsageUseCase(deviceApi, preferences, context, appUsageDao);
  }
}
