/*
 * Supplies a SimBroadcastService with six dependencies from javax.inject providers, as its dagger
 * MembersInjector. injectMembers delegates to injectFields, which fetches each provider once per
 * call. It passes preferences, the event bus and the app controller to
 * BaseService_MembersInjector, then writes a SimSocTask, a DeviceProvisioner and a
 * RemoteConfigManager into the service's own fields. Nothing is fetched at construction, so a
 * failing provider only shows up when injection runs.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.installer.logging.SimSocTask;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimBroadcastServiceInjector implements MembersInjector<SimBroadcastService> {
  private final Provider<Preferences> preferences;

  private final Provider<EventBus> sessionStore;

  private final Provider<AppController> appLogger;

  /**
   * Yields the SimSocTask written to mGetSimSoc.
   */
  private final Provider<SimSocTask> simStateMonitor;

  /**
   * Yields the DeviceProvisioner written to mSmfProperties.
   */
  private final Provider<DeviceProvisioner> psiClient;

  /**
   * Yields the RemoteConfigManager written to mFirebaseComponents, whatever the provider field is
   * named.
   */
  private final Provider<RemoteConfigManager> simDataCollector;

  public SimBroadcastServiceInjector(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<SimSocTask> simStateMonitor, Provider<DeviceProvisioner> psiClient,
      Provider<RemoteConfigManager> simDataCollector) {
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.appLogger = appLogger;
    this.simStateMonitor = simStateMonitor;
    this.psiClient = psiClient;
    this.simDataCollector = simDataCollector;
  }

  public static MembersInjector<SimBroadcastService> create(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<SimSocTask> simStateMonitor, Provider<DeviceProvisioner> psiClient,
      Provider<RemoteConfigManager> simDataCollector) {
    return new SimBroadcastServiceInjector(preferences, sessionStore, appLogger, simStateMonitor, psiClient, simDataCollector);
  }

  @Override
  public void injectMembers(SimBroadcastService instance) {
    injectFields(instance);
  }

  /**
   * A provider that throws stops this method and leaves the fields after it unset; a later call
   * fetches all six again and overwrites them.
   */
  public void injectFields(SimBroadcastService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferences.get());
    BaseService_MembersInjector.injectEventBus(instance, sessionStore.get());
    BaseService_MembersInjector.injectAppController(instance, appLogger.get());
    injectSimStateMonitor(instance, simStateMonitor.get());
    injectPsiClient(instance, psiClient.get());
    injectSimDataCollector(instance, simDataCollector.get());
  }

  public static void injectSimStateMonitor(SimBroadcastService instance,
      SimSocTask simStateMonitor) {
    instance.mGetSimSoc = simStateMonitor;
  }

  public static void injectPsiClient(SimBroadcastService instance, DeviceProvisioner psiClient) {
    instance.mSmfProperties = psiClient;
  }

  /**
   * Assigns directly with no null check; mFirebaseComponents must stay visible to this package.
   */
  public static void injectSimDataCollector(SimBroadcastService instance,
      RemoteConfigManager simDataCollector) {
    instance.mFirebaseComponents = simDataCollector;
  }
}
