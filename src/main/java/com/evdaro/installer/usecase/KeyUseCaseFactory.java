/*
 * Builds RegistrationUseCase objects by passing a DeviceApi to the constructor and then setting
 * the KeyStor field through KeyUseCaseMembersInjector's static setter. newInstance() skips the
 * second step.
 */
package com.evdaro.installer.usecase;

import com.evdaro.installer.api.DeviceApi;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeyUseCaseFactory implements Factory<RegistrationUseCase> {
  private final Provider<DeviceApi> deviceApiProvider;

  private final Provider<KeyStor> keyStorProvider;

  public KeyUseCaseFactory(Provider<DeviceApi> deviceApiProvider,
      Provider<KeyStor> keyStorProvider) {
    this.deviceApiProvider = deviceApiProvider;
    this.keyStorProvider = keyStorProvider;
  }

  @Override
  public RegistrationUseCase get() {
    return provideInstance();
  }

  /**
   * Because mKeyStore is set after construction, the constructor cannot see the value supplied
   * here.
   */
  public RegistrationUseCase provideInstance() {
    RegistrationUseCase instance = new RegistrationUseCase(deviceApiProvider.get());
    KeyUseCaseMembersInjector.setKeyStore(instance, keyStorProvider.get());
    return instance;
  }

  public static KeyUseCaseFactory create(Provider<DeviceApi> deviceApiProvider,
      Provider<KeyStor> keyStorProvider) {
    return new KeyUseCaseFactory(deviceApiProvider, keyStorProvider);
  }

  /**
   * Returns an object whose mKeyStore this factory has not set.
   */
  public static RegistrationUseCase newInstance(DeviceApi deviceApi) {
    return new RegistrationUseCase(deviceApi);
  }
}
