/*
 * Injects a BootCompleteBroadcastService after construction. injectMembers fills the inherited
 * preferences, event bus and app controller through BaseService_MembersInjector's static setters.
 * It then sets the device provisioner and the remote config manager through this class's setters.
 * Each value is requested from its provider at injection time, one call per field, in the order
 * written.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootCompleteBroadcastService_MembersInjector implements MembersInjector<BootCompleteBroadcastService> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppController> appControllerProvider;

  private final Provider<DeviceProvisioner> deviceProvisionerProvider;

  private final Provider<RemoteConfigManager> remoteConfigManagerProvider;

  /**
   * Building this injector only stores the five provider references; nothing is resolved until
   * injectMembers.
   */
  public BootCompleteBroadcastService_MembersInjector(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.appControllerProvider = appControllerProvider;
    this.deviceProvisionerProvider = deviceProvisionerProvider;
    this.remoteConfigManagerProvider = remoteConfigManagerProvider;
  }

  /**
   * Returns a new injector on every call, typed as MembersInjector so callers depend only on the
   * interface.
   */
  public static MembersInjector<BootCompleteBroadcastService> create(
      Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider,
      Provider<AppController> appControllerProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    return new BootCompleteBroadcastService_MembersInjector(preferencesProvider, eventBusProvider, appControllerProvider, deviceProvisionerProvider, remoteConfigManagerProvider);
  }

  @Override
  public void injectMembers(BootCompleteBroadcastService instance) {
    // If any provider throws, the service is left partly injected: the fields after the failing
    // call stay unset.
    BaseService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseService_MembersInjector.injectEventBus(instance, eventBusProvider.get());
    BaseService_MembersInjector.injectAppController(instance, appControllerProvider.get());
    injectSmfProperties(instance, deviceProvisionerProvider.get());
    // The RemoteConfigManager is stored in the field named mFirebaseComponents through
    // injectFirebaseComponents. Search by either name when tracing where it is used.
    injectFirebaseComponents(instance, remoteConfigManagerProvider.get());
  }

  public static void injectSmfProperties(BootCompleteBroadcastService instance,
      DeviceProvisioner smfProperties) {
    instance.mSmfProperties = smfProperties;
  }

  public static void injectFirebaseComponents(BootCompleteBroadcastService instance,
      RemoteConfigManager firebaseComponents) {
    instance.mFirebaseComponents = firebaseComponents;
  }
}
