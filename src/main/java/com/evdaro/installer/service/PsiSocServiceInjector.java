/*
 * Sets the five dependencies of a PsiSocService from javax.inject providers, implementing dagger's
 * MembersInjector. The providers are stored at construction and read only when injectMembers calls
 * injectFields. That method hands preferences, the event bus and the app controller to
 * BaseService_MembersInjector, then writes the DeviceProvisioner and the PsiSocChecker into the
 * service's own fields.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.installer.usecase.PsiSocChecker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PsiSocServiceInjector implements MembersInjector<PsiSocService> {
  private final Provider<Preferences> preferences;

  private final Provider<EventBus> sessionStore;

  private final Provider<AppController> appLogger;

  /**
   * Yields the DeviceProvisioner written to mSmfProperties.
   */
  private final Provider<DeviceProvisioner> psiClient;

  /**
   * Yields the PsiSocChecker written to mGetPsiSocList.
   */
  private final Provider<PsiSocChecker> psiUseCase;

  public PsiSocServiceInjector(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<DeviceProvisioner> psiClient, Provider<PsiSocChecker> psiUseCase) {
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.appLogger = appLogger;
    this.psiClient = psiClient;
    this.psiUseCase = psiUseCase;
  }

  public static MembersInjector<PsiSocService> create(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<DeviceProvisioner> psiClient, Provider<PsiSocChecker> psiUseCase) {
    return new PsiSocServiceInjector(preferences, sessionStore, appLogger, psiClient, psiUseCase);
  }

  @Override
  public void injectMembers(PsiSocService instance) {
    injectFields(instance);
  }

  /**
   * Each get() runs once per call, so injecting the same service twice fetches every value again
   * and overwrites every field.
   */
  public void injectFields(PsiSocService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferences.get());
    BaseService_MembersInjector.injectEventBus(instance, sessionStore.get());
    BaseService_MembersInjector.injectAppController(instance, appLogger.get());
    injectPsiClient(instance, psiClient.get());
    injectPsiUseCase(instance, psiUseCase.get());
  }

  public static void injectPsiClient(PsiSocService instance, DeviceProvisioner psiClient) {
    instance.mSmfProperties = psiClient;
  }

  public static void injectPsiUseCase(PsiSocService instance, PsiSocChecker psiUseCase) {
    instance.mGetPsiSocList = psiUseCase;
  }
}
