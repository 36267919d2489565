/*
 * Builds InstallStatusUseCase objects from an EventBus, Preferences and an AppController, each
 * pulled from a provider at the time get() is called rather than when the factory is created.
 * create() and the constructor only store the providers.
 */
package com.evdaro.installer.usecase;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreferenceUseCaseFactory implements Factory<InstallStatusUseCase> {
  private final Provider<EventBus> eventBusProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<AppController> appControllerProvider;

  public PreferenceUseCaseFactory(Provider<EventBus> eventBusProvider,
      Provider<Preferences> preferencesProvider, Provider<AppController> appControllerProvider) {
    this.eventBusProvider = eventBusProvider;
    this.preferencesProvider = preferencesProvider;
    this.appControllerProvider = appControllerProvider;
  }

  @Override
  public InstallStatusUseCase get() {
    return provideInstance();
  }

  /**
   * Returns a new InstallStatusUseCase per call; the EventBus is fetched first, then Preferences,
   * then the AppController.
   */
  public InstallStatusUseCase provideInstance() {
    return new InstallStatusUseCase(
        eventBusProvider.get(),
        preferencesProvider.get(),
        appControllerProvider.get());
  }

  /**
   * Static counterpart of the constructor, with the same parameter order.
   */
  public static PreferenceUseCaseFactory create(Provider<EventBus> eventBusProvider,
      Provider<Preferences> preferencesProvider, Provider<AppController> appControllerProvider) {
    return new PreferenceUseCaseFactory(eventBusProvider, preferencesProvider, appControllerProvider);
  }
}
