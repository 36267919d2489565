/*
 * Fills nine fields of an already-constructed OttContentUseCase from nine providers. injectMembers
 * hands off to injectFields, which reads each provider once and passes the value to a matching
 * static setter. ServiceInjectorFactory calls those same setters directly, so both paths write the
 * fields the same way. Each setter is a plain assignment with no null check, so a provider
 * returning null leaves that field null, and calling injectMembers again overwrites every field
 * with fresh provider values.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.OttUserResponseStatusDao;
import com.evdaro.installer.database.TransitionHistoryDao;
import com.evdaro.w.installer.logging.PackageUtils;
import com.evdaro.w.installer.model.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServiceMembersInjector implements MembersInjector<OttContentUseCase> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider;

  private final Provider<AppController> appControllerProvider;

  private final Provider<PackageUtils> installerHelper2Provider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<FolderDao> folderDaoProvider;

  private final Provider<Context> contextProvider;

  private final Provider<AppTrayItemDao> appTrayItemDaoProvider;

  private final Provider<TransitionHistoryDao> transitionHistoryDaoProvider;

  /**
   * Stores providers only; nothing is resolved until injectFields runs.
   */
  public ServiceMembersInjector(Provider<Preferences> preferencesProvider,
      Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider,
      Provider<AppController> appControllerProvider,
      Provider<PackageUtils> installerHelper2Provider,
      Provider<ContentDao> contentDaoProvider, Provider<FolderDao> folderDaoProvider,
      Provider<Context> contextProvider, Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<TransitionHistoryDao> transitionHistoryDaoProvider) {
    this.preferencesProvider = preferencesProvider;
    this.ottUserResponseStatusDaoProvider = ottUserResponseStatusDaoProvider;
    this.appControllerProvider = appControllerProvider;
    this.installerHelper2Provider = installerHelper2Provider;
    this.contentDaoProvider = contentDaoProvider;
    this.folderDaoProvider = folderDaoProvider;
    this.contextProvider = contextProvider;
    this.appTrayItemDaoProvider = appTrayItemDaoProvider;
    this.transitionHistoryDaoProvider = transitionHistoryDaoProvider;
  }

  /**
   * Same parameter order as the constructor. The ContentRepository is not among them because it
   * reaches OttContentUseCase through its constructor instead.
   */
  public static MembersInjector<OttContentUseCase> create(
      Provider<Preferences> preferencesProvider,
      Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider,
      Provider<AppController> appControllerProvider,
      Provider<PackageUtils> installerHelper2Provider,
      Provider<ContentDao> contentDaoProvider, Provider<FolderDao> folderDaoProvider,
      Provider<Context> contextProvider, Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<TransitionHistoryDao> transitionHistoryDaoProvider) {
    return new ServiceMembersInjector(preferencesProvider, ottUserResponseStatusDaoProvider, appControllerProvider, installerHelper2Provider, contentDaoProvider, folderDaoProvider, contextProvider, appTrayItemDaoProvider, transitionHistoryDaoProvider);
  }

  @Override
  public void injectMembers(OttContentUseCase instance) {
    injectFields(instance);
  }

  /**
   * Writes fields in a fixed order, preferences first and the transition history DAO last. If a
   * provider throws part-way, the fields written before it keep their new values and the rest keep
   * their old ones.
   */
  public void injectFields(OttContentUseCase instance) {
    setPreferences(instance, preferencesProvider.get());
    setOttUserResponseStatusDao(instance, ottUserResponseStatusDaoProvider.get());
    setAppController(instance, appControllerProvider.get());
    setUtils(instance, installerHelper2Provider.get());
    setContentDao(instance, contentDaoProvider.get());
    setFolderDao(instance, folderDaoProvider.get());
    setContext(instance, contextProvider.get());
    setAppTrayDao(instance, appTrayItemDaoProvider.get());
    setTransitionHistoryDao(instance, transitionHistoryDaoProvider.get());
  }

  /**
   * Assigns mPreferences directly, so that field must be reachable from this package; the same
   * holds for every setter below.
   */
  public static void setPreferences(OttContentUseCase instance, Preferences preferences) {
    instance.mPreferences = preferences;
  }

  /**
   * The target field is mOTTUserResponseStatusDao, with different capitalization from the
   * parameter.
   */
  public static void setOttUserResponseStatusDao(OttContentUseCase instance,
      OttUserResponseStatusDao ottUserResponseStatusDao) {
    instance.mOTTUserResponseStatusDao = ottUserResponseStatusDao;
  }

  /**
   * Assigns mAppController; the same AppController type is also passed through constructors to
   * other use cases in this package.
   */
  public static void setAppController(OttContentUseCase instance, AppController appController) {
    instance.mAppController = appController;
  }

  /**
   * The field and setter are named utils, although the type is PackageUtils.
   */
  public static void setUtils(OttContentUseCase instance, PackageUtils utils) {
    instance.utils = utils;
  }

  public static void setContentDao(OttContentUseCase instance, ContentDao contentDao) {
    instance.contentDao = contentDao;
  }

  public static void setFolderDao(OttContentUseCase instance, FolderDao folderDao) {
    instance.folderDao = folderDao;
  }

  /**
   * Assigns mContext; the setter keeps the reference it is given and does not derive another
   * Context from it.
   */
  public static void setContext(OttContentUseCase instance, Context context) {
    instance.mContext = context;
  }

  /**
   * The parameter and setter say AppTrayDao, while the field is mAppTrayDao and the provider type
   * is AppTrayItemDao.
   */
  public static void setAppTrayDao(OttContentUseCase instance, AppTrayItemDao appTrayDao) {
    instance.mAppTrayDao = appTrayDao;
  }

  /**
   * Last field written by injectFields.
   */
  public static void setTransitionHistoryDao(OttContentUseCase instance,
      TransitionHistoryDao transitionHistoryDao) {
    instance.mTransitionHistoryDao = transitionHistoryDao;
  }
}
