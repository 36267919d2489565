/*
 * Creates KickActivationUseCase instances from seven providers: an ActivationDao, a StatusDao, a
 * Context, an EventBus, Preferences, MobileIDPreferences and an AppController. Construction is a
 * single constructor call with all seven values, so the object needs no separate field injection
 * afterwards. get() forwards to provideInstance() and create() forwards to the constructor, and
 * neither resolves any provider early.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.database.ActivationDao;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.w.installer.model.MobileIDPreferences;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MobileIdUseCaseFactory implements Factory<KickActivationUseCase> {
  private final Provider<ActivationDao> activationDaoProvider;

  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Preferences> preferencesProvider;

  /**
   * Holds the MobileIDPreferences, a separate type from the general Preferences held just above;
   * the two are passed as distinct constructor arguments.
   */
  private final Provider<MobileIDPreferences> idPreferencesProvider;

  /**
   * Holds the AppController, passed as the last constructor argument.
   */
  private final Provider<AppController> appControllerProvider;

  public MobileIdUseCaseFactory(Provider<ActivationDao> activationDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<Context> contextProvider,
      Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider,
      Provider<MobileIDPreferences> idPreferencesProvider,
      Provider<AppController> appControllerProvider) {
    this.activationDaoProvider = activationDaoProvider;
    this.statusDaoProvider = statusDaoProvider;
    this.contextProvider = contextProvider;
    this.eventBusProvider = eventBusProvider;
    this.preferencesProvider = preferencesProvider;
    this.idPreferencesProvider = idPreferencesProvider;
    this.appControllerProvider = appControllerProvider;
  }

  @Override
  public KickActivationUseCase get() {
    return provideInstance();
  }

  /**
   * Each call queries all seven providers once, in parameter order, and returns a new
   * KickActivationUseCase. A failing provider aborts the call before the constructor runs.
   */
  public KickActivationUseCase provideInstance() {
    return new KickActivationUseCase(
        activationDaoProvider.get(),
        statusDaoProvider.get(),
        contextProvider.get(),
        eventBusProvider.get(),
        preferencesProvider.get(),
        idPreferencesProvider.get(),
        appControllerProvider.get());
  }

  /**
   * Provider arguments must be given in the same order as the constructor's parameters.
   */
  public static MobileIdUseCaseFactory create(Provider<ActivationDao> activationDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<Context> contextProvider,
      Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider,
      Provider<MobileIDPreferences> idPreferencesProvider,
      Provider<AppController> appControllerProvider) {
    return new MobileIdUseCaseFactory(activationDaoProvider, statusDaoProvider, contextProvider, eventBusProvider, preferencesProvider, idPreferencesProvider, appControllerProvider);
  }
}
