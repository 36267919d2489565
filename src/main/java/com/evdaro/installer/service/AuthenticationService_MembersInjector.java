/*
 * Injects an AuthenticationService after construction. injectMembers sets the three BaseService
 * fields through BaseService_MembersInjector's static setters, then the authentication use case,
 * key store and device provisioner through its own setters. Each value is taken from its provider
 * at injection time, in the order of the calls. The own setters write to fields whose names differ
 * from the setter names: authenticateClient, mKeyStore and mSmfProperties.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.security.KeyStor;
import com.evdaro.installer.usecase.AuthenticationUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthenticationService_MembersInjector implements MembersInjector<AuthenticationService> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppController> appControllerProvider;

  private final Provider<AuthenticationUseCase> authenticationUseCaseProvider;

  private final Provider<KeyStor> keyStoreProvider;

  private final Provider<DeviceProvisioner> deviceProvisionerProvider;

  /**
   * The six providers are stored as given, with no null check, and none is asked for a value here.
   */
  public AuthenticationService_MembersInjector(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<AuthenticationUseCase> authenticationUseCaseProvider,
      Provider<KeyStor> keyStoreProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.appControllerProvider = appControllerProvider;
    this.authenticationUseCaseProvider = authenticationUseCaseProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.deviceProvisionerProvider = deviceProvisionerProvider;
  }

  public static MembersInjector<AuthenticationService> create(
      Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider,
      Provider<AppController> appControllerProvider,
      Provider<AuthenticationUseCase> authenticationUseCaseProvider,
      Provider<KeyStor> keyStoreProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider) {
    return new AuthenticationService_MembersInjector(preferencesProvider, eventBusProvider, appControllerProvider, authenticationUseCaseProvider, keyStoreProvider, deviceProvisionerProvider);
  }

  /**
   * The first three calls are the same setters BaseService_MembersInjector uses, so the inherited
   * fields are filled exactly as for a plain BaseService. A provider that throws stops the
   * sequence and leaves the later fields unset.
   */
  @Override
  public void injectMembers(AuthenticationService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseService_MembersInjector.injectEventBus(instance, eventBusProvider.get());
    BaseService_MembersInjector.injectAppController(instance, appControllerProvider.get());
    injectAuthenticateClient(instance, authenticationUseCaseProvider.get());
    injectKeyStore(instance, keyStoreProvider.get());
    injectSmfProperties(instance, deviceProvisionerProvider.get());
  }

  public static void injectAuthenticateClient(AuthenticationService instance,
      AuthenticationUseCase authenticateClient) {
    instance.authenticateClient = authenticateClient;
  }

  public static void injectKeyStore(AuthenticationService instance, KeyStor keyStore) {
    instance.mKeyStore = keyStore;
  }

  /**
   * The DeviceProvisioner is stored under mSmfProperties. The same type goes into smfProperties in
   * AppUsageService and into mSmfProperties in BootCompleteBroadcastService.
   */
  public static void injectSmfProperties(AuthenticationService instance,
      DeviceProvisioner smfProperties) {
    instance.mSmfProperties = smfProperties;
  }
}
