/*
 * Wires a RegistrationService with fifteen values from javax.inject providers, as its dagger
 * MembersInjector: DAOs, registration use cases, an Android Context and a DeviceProvisioner.
 * Construction only keeps the providers, and injectMembers forwards to injectFields, which fetches
 * each value once and writes them in a fixed order. The BaseService values go through
 * BaseService_MembersInjector first, then the twelve RegistrationService fields through the static
 * helpers. Every helper assigns a field directly, so those fields must stay reachable from this
 * package, and renaming one means changing its helper here.
 */
package com.evdaro.installer.service;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.database.ActivationDao;
import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.installer.database.BookmarkDao;
import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.LayoutImporter;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.installer.usecase.AppUsageRequestSync;
import com.evdaro.installer.usecase.RegistrationRequestBuilder;
import com.evdaro.installer.usecase.RegistrationUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationServiceInjector implements MembersInjector<RegistrationService> {
  private final Provider<Preferences> preferences;

  private final Provider<EventBus> sessionStore;

  private final Provider<AppController> appLogger;

  /**
   * ContentDao provider, stored into contentDao.
   */
  private final Provider<ContentDao> installDatabase;

  /**
   * Provider names do not follow the target fields: accountStore fills activationDao, deviceStore
   * fills bookmarkDao, tokenStore fills layoutDao with a LayoutImporter, and settingsStore fills
   * foldersDao.
   */
  private final Provider<ActivationDao> accountStore;

  private final Provider<BookmarkDao> deviceStore;

  private final Provider<LayoutImporter> tokenStore;

  private final Provider<FolderDao> settingsStore;

  /**
   * Feeds injectAppUsageData, so this AppUsageRequestSync lands in appUsageData even though the
   * provider is named authUseCase.
   */
  private final Provider<AppUsageRequestSync> authUseCase;

  /**
   * AppTrayItemDao provider, written to appTrayDao.
   */
  private final Provider<AppTrayItemDao> callLogStore;

  /**
   * contactUseCase supplies getRegistrationInfo and networkUseCase supplies registerDevice.
   */
  private final Provider<RegistrationRequestBuilder> contactUseCase;

  private final Provider<RegistrationUseCase> networkUseCase;

  /**
   * Which Context the service receives is decided wherever this provider is bound, not here.
   */
  private final Provider<Context> context;

  private final Provider<StatusDao> installRepository;

  private final Provider<DeviceProvisioner> psiClient;

  /**
   * Only stores the providers; no get() runs here, so building the injector creates no dependency.
   */
  public RegistrationServiceInjector(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<ContentDao> installDatabase, Provider<ActivationDao> accountStore,
      Provider<BookmarkDao> deviceStore, Provider<LayoutImporter> tokenStore,
      Provider<FolderDao> settingsStore, Provider<AppUsageRequestSync> authUseCase,
      Provider<AppTrayItemDao> callLogStore,
      Provider<RegistrationRequestBuilder> contactUseCase,
      Provider<RegistrationUseCase> networkUseCase, Provider<Context> context,
      Provider<StatusDao> installRepository, Provider<DeviceProvisioner> psiClient) {
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.appLogger = appLogger;
    this.installDatabase = installDatabase;
    this.accountStore = accountStore;
    this.deviceStore = deviceStore;
    this.tokenStore = tokenStore;
    this.settingsStore = settingsStore;
    this.authUseCase = authUseCase;
    this.callLogStore = callLogStore;
    this.contactUseCase = contactUseCase;
    this.networkUseCase = networkUseCase;
    this.context = context;
    this.installRepository = installRepository;
    this.psiClient = psiClient;
  }

  /**
   * Mirrors the constructor, and every parameter type is distinct, so a misplaced argument is a
   * compile error.
   */
  public static MembersInjector<RegistrationService> create(Provider<Preferences> preferences,
      Provider<EventBus> sessionStore, Provider<AppController> appLogger,
      Provider<ContentDao> installDatabase, Provider<ActivationDao> accountStore,
      Provider<BookmarkDao> deviceStore, Provider<LayoutImporter> tokenStore,
      Provider<FolderDao> settingsStore, Provider<AppUsageRequestSync> authUseCase,
      Provider<AppTrayItemDao> callLogStore,
      Provider<RegistrationRequestBuilder> contactUseCase,
      Provider<RegistrationUseCase> networkUseCase, Provider<Context> context,
      Provider<StatusDao> installRepository, Provider<DeviceProvisioner> psiClient) {
    return new RegistrationServiceInjector(preferences, sessionStore, appLogger, installDatabase, accountStore, deviceStore, tokenStore, settingsStore, authUseCase, callLogStore, contactUseCase, networkUseCase, context, installRepository, psiClient);
  }

  @Override
  public void injectMembers(RegistrationService instance) {
    injectFields(instance);
  }

  /**
   * The three BaseService values come first, then the fields in declaration order; a provider that
   * throws ends the method and leaves every later field unset.
   */
  public void injectFields(RegistrationService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferences.get());
    BaseService_MembersInjector.injectEventBus(instance, sessionStore.get());
    BaseService_MembersInjector.injectAppController(instance, appLogger.get());
    injectInstallDatabase(instance, installDatabase.get());
    injectAccountStore(instance, accountStore.get());
    injectDeviceStore(instance, deviceStore.get());
    injectTokenStore(instance, tokenStore.get());
    injectSettingsStore(instance, settingsStore.get());
    // This helper is named for its target field, appUsageData, while its neighbours are named
    // after their providers.
    injectAppUsageData(instance, authUseCase.get());
    injectCallLogStore(instance, callLogStore.get());
    injectContactUseCase(instance, contactUseCase.get());
    injectNetworkUseCase(instance, networkUseCase.get());
    // No value is checked for null, including the Context; whatever get() returns is assigned.
    injectContext(instance, context.get());
    injectInstallRepository(instance, installRepository.get());
    injectPsiClient(instance, psiClient.get());
  }

  public static void injectInstallDatabase(RegistrationService instance,
      ContentDao installDatabase) {
    instance.contentDao = installDatabase;
  }

  public static void injectAccountStore(RegistrationService instance,
      ActivationDao accountStore) {
    instance.activationDao = accountStore;
  }

  public static void injectDeviceStore(RegistrationService instance,
      BookmarkDao deviceStore) {
    instance.bookmarkDao = deviceStore;
  }

  public static void injectTokenStore(RegistrationService instance,
      LayoutImporter tokenStore) {
    instance.layoutDao = tokenStore;
  }

  public static void injectSettingsStore(RegistrationService instance,
      FolderDao settingsStore) {
    instance.foldersDao = settingsStore;
  }

  public static void injectAppUsageData(RegistrationService instance,
      AppUsageRequestSync appUsageData) {
    instance.appUsageData = appUsageData;
  }

  public static void injectCallLogStore(RegistrationService instance,
      AppTrayItemDao callLogStore) {
    instance.appTrayDao = callLogStore;
  }

  public static void injectContactUseCase(RegistrationService instance,
      RegistrationRequestBuilder contactUseCase) {
    instance.getRegistrationInfo = contactUseCase;
  }

  public static void injectNetworkUseCase(RegistrationService instance,
      RegistrationUseCase networkUseCase) {
    instance.registerDevice = networkUseCase;
  }

  public static void injectContext(RegistrationService instance, Context context) {
    instance.context = context;
  }

  public static void injectInstallRepository(RegistrationService instance,
      StatusDao installRepository) {
    instance.statusDao = installRepository;
  }

  /**
   * Writes to mSmfProperties, the same field name the PsiSoc and SimBroadcast injectors use on
   * their own service classes.
   */
  public static void injectPsiClient(RegistrationService instance, DeviceProvisioner psiClient) {
    instance.mSmfProperties = psiClient;
  }
}
