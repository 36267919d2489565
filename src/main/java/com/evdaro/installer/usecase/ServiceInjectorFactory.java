/*
 * Produces fully wired OttContentUseCase objects in two stages. The constructor receives only a
 * ContentRepository; the nine remaining dependencies are then written straight into its fields
 * through ServiceMembersInjector's static setters, with one provider read per field. get() runs
 * both stages via provideInstance(), while newInstance() performs only the constructor stage. A
 * new field handled by ServiceMembersInjector is set by this factory only if provideInstance()
 * also calls its setter, because the setter calls here are listed explicitly rather than delegated
 * to injectFields.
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

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceInjectorFactory implements Factory<OttContentUseCase> {
  /**
   * The only dependency given to the OttContentUseCase constructor; every other provider here
   * feeds a field setter.
   */
  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider;

  private final Provider<AppController> appControllerProvider;

  /**
   * Provider of PackageUtils, read once per provideInstance() call.
   */
  private final Provider<PackageUtils> installerHelper2Provider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<FolderDao> folderDaoProvider;

  private final Provider<Context> contextProvider;

  private final Provider<AppTrayItemDao> appTrayItemDaoProvider;

  private final Provider<TransitionHistoryDao> transitionHistoryDaoProvider;

  public ServiceInjectorFactory(Provider<ContentRepository> contentRepositoryProvider,
      Provider<Preferences> preferencesProvider,
      Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider,
      Provider<AppController> appControllerProvider,
      Provider<PackageUtils> installerHelper2Provider,
      Provider<ContentDao> contentDaoProvider, Provider<FolderDao> folderDaoProvider,
      Provider<Context> contextProvider, Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<TransitionHistoryDao> transitionHistoryDaoProvider) {
    this.contentRepositoryProvider = contentRepositoryProvider;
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

  @Override
  public OttContentUseCase get() {
    return provideInstance();
  }

  /**
   * Field setters run only after the constructor returns, so OttContentUseCase's constructor sees
   * none of these nine values. The setter calls follow the same order as
   * ServiceMembersInjector.injectFields.
   */
  public OttContentUseCase provideInstance() {
    OttContentUseCase instance = new OttContentUseCase(contentRepositoryProvider.get());
    // If any provider below throws, the partly injected instance is discarded and never returned.
    ServiceMembersInjector.setPreferences(instance, preferencesProvider.get());
    ServiceMembersInjector.setOttUserResponseStatusDao(instance, ottUserResponseStatusDaoProvider.get());
    ServiceMembersInjector.setAppController(instance, appControllerProvider.get());
    // The PackageUtils goes into the field named utils.
    ServiceMembersInjector.setUtils(instance, installerHelper2Provider.get());
    ServiceMembersInjector.setContentDao(instance, contentDaoProvider.get());
    ServiceMembersInjector.setFolderDao(instance, folderDaoProvider.get());
    ServiceMembersInjector.setContext(instance, contextProvider.get());
    ServiceMembersInjector.setAppTrayDao(instance, appTrayItemDaoProvider.get());
    ServiceMembersInjector.setTransitionHistoryDao(instance, transitionHistoryDaoProvider.get());
    // At this point all nine injected fields hold the values just fetched.
    return instance;
  }

  /**
   * Stores the ten providers without calling any of them; parameter order matches the constructor.
   */
  public static ServiceInjectorFactory create(
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<Preferences> preferencesProvider,
      Provider<OttUserResponseStatusDao> ottUserResponseStatusDaoProvider,
      Provider<AppController> appControllerProvider,
      Provider<PackageUtils> installerHelper2Provider,
      Provider<ContentDao> contentDaoProvider, Provider<FolderDao> folderDaoProvider,
      Provider<Context> contextProvider, Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<TransitionHistoryDao> transitionHistoryDaoProvider) {
    return new ServiceInjectorFactory(contentRepositoryProvider, preferencesProvider, ottUserResponseStatusDaoProvider, appControllerProvider, installerHelper2Provider, contentDaoProvider, folderDaoProvider, contextProvider, appTrayItemDaoProvider, transitionHistoryDaoProvider);
  }

  /**
   * Returns an OttContentUseCase with none of the nine fields set by this factory; follow with
   * ServiceMembersInjector.injectMembers when they are needed.
   */
  public static OttContentUseCase newInstance(ContentRepository contentRepository) {
    return new OttContentUseCase(contentRepository);
  }
}
