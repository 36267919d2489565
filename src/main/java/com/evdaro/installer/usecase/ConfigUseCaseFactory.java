/*
 * Builds RegistrationRequestBuilder objects for Dagger from a DeviceProvisioner and a
 * RemoteConfigManager, each fetched from its own provider. get() delegates to provideInstance(),
 * and the static create() wraps the constructor, so both providers are captured once and read
 * again on every request.
 */
package com.evdaro.installer.usecase;

import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.installer.logging.DeviceProvisioner;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigUseCaseFactory implements Factory<RegistrationRequestBuilder> {
  private final Provider<DeviceProvisioner> deviceProvisionerProvider;

  private final Provider<RemoteConfigManager> remoteConfigManagerProvider;

  public ConfigUseCaseFactory(Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    this.deviceProvisionerProvider = deviceProvisionerProvider;
    this.remoteConfigManagerProvider = remoteConfigManagerProvider;
  }

  @Override
  public RegistrationRequestBuilder get() {
    return provideInstance();
  }

  /**
   * Java evaluates arguments left to right, so the DeviceProvisioner provider is queried before
   * the RemoteConfigManager provider.
   */
  public RegistrationRequestBuilder provideInstance() {
    return new RegistrationRequestBuilder(
        deviceProvisionerProvider.get(),
        remoteConfigManagerProvider.get());
  }

  public static ConfigUseCaseFactory create(
      Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    return new ConfigUseCaseFactory(deviceProvisionerProvider, remoteConfigManagerProvider);
  }
}
