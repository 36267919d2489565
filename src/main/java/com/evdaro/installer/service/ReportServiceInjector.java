/*
 * Injects a ReportService: three values go to BaseService_MembersInjector and one ReportUseCase
 * goes to the service's sendReports field. All of them are read from javax.inject providers when
 * injectMembers runs, not when the injector is built. The base-class values are set before the
 * service's own field, the same order the other service injectors here follow.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.installer.usecase.ReportUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReportServiceInjector implements MembersInjector<ReportService> {
  private final Provider<Preferences> preferences;

  private final Provider<EventBus> sessionStore;

  private final Provider<AppController> appLogger;

  /**
   * Provides the ReportUseCase stored as sendReports.
   */
  private final Provider<ReportUseCase> reportUseCase;

  public ReportServiceInjector(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<ReportUseCase> reportUseCase) {
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.appLogger = appLogger;
    this.reportUseCase = reportUseCase;
  }

  public static MembersInjector<ReportService> create(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<ReportUseCase> reportUseCase) {
    return new ReportServiceInjector(preferences, sessionStore, appLogger, reportUseCase);
  }

  @Override
  public void injectMembers(ReportService instance) {
    injectFields(instance);
  }

  public void injectFields(ReportService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferences.get());
    BaseService_MembersInjector.injectEventBus(instance, sessionStore.get());
    BaseService_MembersInjector.injectAppController(instance, appLogger.get());
    // No null check, so whatever the provider returns becomes sendReports.
    injectReportUseCase(instance, reportUseCase.get());
  }

  /**
   * Static, so the field can be set without a provider; sendReports must stay accessible from this
   * package.
   */
  public static void injectReportUseCase(ReportService instance, ReportUseCase reportUseCase) {
    instance.sendReports = reportUseCase;
  }
}
