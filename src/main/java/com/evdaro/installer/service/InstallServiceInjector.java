/*
 * Fills the dependency fields of an InstallService with values taken from nine javax.inject
 * providers, as dagger's MembersInjector for that class. Building the injector, whether by
 * constructor or create(), only stores the providers, and nothing is fetched until injectMembers
 * runs and delegates to injectFields. That method first hands three values to
 * BaseService_MembersInjector and then writes the other six straight into InstallService fields
 * through the static helpers. Each provider's get() is called once per injection, so whether
 * instances are shared between services depends on how those providers are bound.
 */
package com.evdaro.installer.service;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.installer.usecase.BookmarkInstaller;
import com.evdaro.installer.usecase.FolderPlacementUseCase;
import com.evdaro.installer.usecase.KickActivationUseCase;
import com.evdaro.installer.usecase.LayoutInstaller;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InstallServiceInjector implements MembersInjector<InstallService> {
  private final Provider<Preferences> preferences;

  /**
   * Supplies the EventBus passed to injectEventBus, not any session-related field.
   */
  private final Provider<EventBus> sessionStore;

  /**
   * Supplies the AppController passed to injectAppController.
   */
  private final Provider<AppController> appLogger;

  /**
   * Provider names do not follow the target fields: this one fills installBookmarks, fetchUseCase
   * fills installLayout, uploadUseCase fills kickContent and cleanupUseCase fills ottKeepReport.
   */
  private final Provider<BookmarkInstaller> syncUseCase;

  private final Provider<LayoutInstaller> fetchUseCase;

  private final Provider<KickActivationUseCase> uploadUseCase;

  private final Provider<FolderPlacementUseCase> cleanupUseCase;

  /**
   * installDatabase yields a ContentDao stored as contentDao, and installRepository yields a
   * StatusDao stored as statusDao.
   */
  private final Provider<ContentDao> installDatabase;

  private final Provider<StatusDao> installRepository;

  public InstallServiceInjector(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<BookmarkInstaller> syncUseCase, Provider<LayoutInstaller> fetchUseCase,
      Provider<KickActivationUseCase> uploadUseCase,
      Provider<FolderPlacementUseCase> cleanupUseCase, Provider<ContentDao> installDatabase,
      Provider<StatusDao> installRepository) {
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.appLogger = appLogger;
    this.syncUseCase = syncUseCase;
    this.fetchUseCase = fetchUseCase;
    this.uploadUseCase = uploadUseCase;
    this.cleanupUseCase = cleanupUseCase;
    this.installDatabase = installDatabase;
    this.installRepository = installRepository;
  }

  /**
   * Takes the same arguments in the same order as the constructor, and every parameter type is
   * distinct, so a misplaced argument fails to compile instead of wiring the wrong dependency.
   */
  public static MembersInjector<InstallService> create(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<BookmarkInstaller> syncUseCase, Provider<LayoutInstaller> fetchUseCase,
      Provider<KickActivationUseCase> uploadUseCase,
      Provider<FolderPlacementUseCase> cleanupUseCase, Provider<ContentDao> installDatabase,
      Provider<StatusDao> installRepository) {
    return new InstallServiceInjector(preferences, sessionStore, appLogger, syncUseCase, fetchUseCase, uploadUseCase, cleanupUseCase, installDatabase, installRepository);
  }

  @Override
  public void injectMembers(InstallService instance) {
    injectFields(instance);
  }

  public void injectFields(InstallService instance) {
    // The base-class values are set before the subclass fields, so the BaseService part is filled
    // before any InstallService field is written.
    BaseService_MembersInjector.injectPreferences(instance, preferences.get());
    BaseService_MembersInjector.injectEventBus(instance, sessionStore.get());
    BaseService_MembersInjector.injectAppController(instance, appLogger.get());
    // There is no null check, so whatever a provider returns, including null, is stored as it is.
    injectSyncUseCase(instance, syncUseCase.get());
    injectFetchUseCase(instance, fetchUseCase.get());
    injectUploadUseCase(instance, uploadUseCase.get());
    injectCleanupUseCase(instance, cleanupUseCase.get());
    injectInstallDatabase(instance, installDatabase.get());
    injectInstallRepository(instance, installRepository.get());
  }

  /**
   * Public and static, so a caller can set this one field without a provider; installBookmarks
   * must stay accessible from this package for the assignment to compile.
   */
  public static void injectSyncUseCase(InstallService instance, BookmarkInstaller syncUseCase) {
    instance.installBookmarks = syncUseCase;
  }

  public static void injectFetchUseCase(InstallService instance, LayoutInstaller fetchUseCase) {
    instance.installLayout = fetchUseCase;
  }

  public static void injectUploadUseCase(InstallService instance,
      KickActivationUseCase uploadUseCase) {
    instance.kickContent = uploadUseCase;
  }

  public static void injectCleanupUseCase(InstallService instance,
      FolderPlacementUseCase cleanupUseCase) {
    instance.ottKeepReport = cleanupUseCase;
  }

  public static void injectInstallDatabase(InstallService instance,
      ContentDao installDatabase) {
    instance.contentDao = installDatabase;
  }

  public static void injectInstallRepository(InstallService instance,
      StatusDao installRepository) {
    instance.statusDao = installRepository;
  }
}
