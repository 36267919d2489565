/*
 * Builds FolderPlacementUseCase instances from a FolderDao, a ContentDao, Preferences, an EventBus
 * and a ReportStore, fetching all five from their providers each time get() is called. ReportStore
 * resolves from this same package, while the other four come from the database, model and
 * scheduling packages.
 */
package com.evdaro.installer.usecase;

import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.FolderDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionUseCaseFactory implements Factory<FolderPlacementUseCase> {
  private final Provider<FolderDao> folderDaoProvider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<ReportStore> reportStoreProvider;

  public SessionUseCaseFactory(Provider<FolderDao> folderDaoProvider,
      Provider<ContentDao> contentDaoProvider, Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<ReportStore> reportStoreProvider) {
    this.folderDaoProvider = folderDaoProvider;
    this.contentDaoProvider = contentDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.reportStoreProvider = reportStoreProvider;
  }

  @Override
  public FolderPlacementUseCase get() {
    return provideInstance();
  }

  /**
   * All five values go through the constructor, so the returned object needs no later field
   * injection. Providers are read in parameter order, and a throwing provider stops the build.
   */
  public FolderPlacementUseCase provideInstance() {
    return new FolderPlacementUseCase(
        folderDaoProvider.get(),
        contentDaoProvider.get(),
        preferencesProvider.get(),
        eventBusProvider.get(),
        reportStoreProvider.get());
  }

  /**
   * Mirrors the constructor and resolves no provider.
   */
  public static SessionUseCaseFactory create(Provider<FolderDao> folderDaoProvider,
      Provider<ContentDao> contentDaoProvider, Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<ReportStore> reportStoreProvider) {
    return new SessionUseCaseFactory(folderDaoProvider, contentDaoProvider, preferencesProvider, eventBusProvider, reportStoreProvider);
  }
}
