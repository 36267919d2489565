/*
 * Supplies LayoutInstaller instances for Dagger, each built from six providers: a LayoutImporter,
 * Preferences, a FolderDao, a StatusDao, an EventBus and a Context. All six go through the
 * constructor in that order, so there is no follow-up field injection. The factory holds only
 * providers, not resolved values, so every get() call queries them again and builds a new
 * LayoutInstaller.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.LayoutImporter;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoggingUseCaseFactory implements Factory<LayoutInstaller> {
  private final Provider<LayoutImporter> layoutImporterProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<FolderDao> folderDaoProvider;

  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Context> contextProvider;

  public LoggingUseCaseFactory(Provider<LayoutImporter> layoutImporterProvider,
      Provider<Preferences> preferencesProvider, Provider<FolderDao> folderDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<EventBus> eventBusProvider,
      Provider<Context> contextProvider) {
    this.layoutImporterProvider = layoutImporterProvider;
    this.preferencesProvider = preferencesProvider;
    this.folderDaoProvider = folderDaoProvider;
    this.statusDaoProvider = statusDaoProvider;
    this.eventBusProvider = eventBusProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LayoutInstaller get() {
    return provideInstance();
  }

  /**
   * Providers are read left to right in constructor parameter order. If any provider throws, no
   * LayoutInstaller is returned and the providers after it are not read.
   */
  public LayoutInstaller provideInstance() {
    return new LayoutInstaller(
        layoutImporterProvider.get(),
        preferencesProvider.get(),
        folderDaoProvider.get(),
        statusDaoProvider.get(),
        eventBusProvider.get(),
        contextProvider.get());
  }

  /**
   * Equivalent to the public constructor; both store the six providers without calling them.
   */
  public static LoggingUseCaseFactory create(Provider<LayoutImporter> layoutImporterProvider,
      Provider<Preferences> preferencesProvider, Provider<FolderDao> folderDaoProvider,
      Provider<StatusDao> statusDaoProvider, Provider<EventBus> eventBusProvider,
      Provider<Context> contextProvider) {
    return new LoggingUseCaseFactory(layoutImporterProvider, preferencesProvider, folderDaoProvider, statusDaoProvider, eventBusProvider, contextProvider);
  }
}
