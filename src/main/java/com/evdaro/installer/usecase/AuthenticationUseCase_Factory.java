package com.evdaro.installer.usecase;

import com.evdaro.installer.api.DeviceApi;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthenticationUseCase_Factory implements Factory<AuthenticationUseCase> {
  private final Provider<DeviceApi> mtsApiProvider;

  private final Provider<DeviceProvisioner> smfPropertiesProvider;

  private final Provider<KeyStor> mKeyStoreProvider;

  public AuthenticationUseCase_Factory(Provider<DeviceApi> mtsApiProvider, Provider<DeviceProvisioner> smfPropertiesProvider, Provider<KeyStor> mKeyStoreProvider) {
    this.mtsApiProvider = mtsApiProvider;
    this.smfPropertiesProvider = smfPropertiesProvider;
    this.mKeyStoreProvider = mKeyStoreProvider;
  }

  @Override
  public AuthenticationUseCase get() {
    AuthenticationUseCase instance = new AuthenticationUseCase(mtsApiProvider.get(), smfPropertiesProvider.get());
    instance.mKeyStore = mKeyStoreProvider.get();
    return instance;
  }

  public static AuthenticationUseCase_Factory create(Provider<DeviceApi> mtsApiProvider, Provider<DeviceProvisioner> smfPropertiesProvider, Provider<KeyStor> mKeyStoreProvider) {
    return new AuthenticationUseCase_Factory(mtsApiProvider, smfPropertiesProvider, mKeyStoreProvider);
  }

  public static AuthenticationUseCase newAuthenticationUseCase(DeviceApi mtsApi, DeviceProvisioner smfProperties) {
    return new AuthenticationUseCase(mtsApi, smfProperties);
  }
}
