/*
 * Injects the three fields shared by the service classes: preferences, eventBus and appController.
 * injectMembers pulls one value from each provider and writes it through a static setter. The
 * subclass injectors, such as those for DownloadService and AppUsageService, call these static
 * setters directly rather than going through an instance of this injector.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseService_MembersInjector implements MembersInjector<BaseService> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppController> appControllerProvider;

  public BaseService_MembersInjector(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.appControllerProvider = appControllerProvider;
  }

  public static MembersInjector<BaseService> create(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider) {
    return new BaseService_MembersInjector(preferencesProvider, eventBusProvider, appControllerProvider);
  }

  /**
   * Runs only when a BaseService is injected as that type. The subclass injectors do not call this
   * method; they repeat its three setter calls in the same order.
   */
  @Override
  public void injectMembers(BaseService instance) {
    injectPreferences(instance, preferencesProvider.get());
    injectEventBus(instance, eventBusProvider.get());
    injectAppController(instance, appControllerProvider.get());
  }

  public static void injectPreferences(BaseService instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectEventBus(BaseService instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  public static void injectAppController(BaseService instance, AppController appController) {
    instance.appController = appController;
  }
}
