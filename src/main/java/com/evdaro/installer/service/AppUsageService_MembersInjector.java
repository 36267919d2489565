/*
 * Injects the nine fields of an AppUsageService after construction. injectMembers first fills the
 * three inherited BaseService fields (preferences, event bus, app controller) through
 * BaseService_MembersInjector's static setters. It then fills the six AppUsageService fields
 * through this class's own setters, taking each value from its provider at that moment. Setter and
 * field names do not always match the injected type: a DeviceProvisioner goes into smfProperties
 * and an AppUsageRequestSync into appUsageData.
 */
package com.evdaro.installer.service;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.installer.database.AppUsageRequestInfoDao;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.installer.usecase.AppUsageRequestSync;
import com.evdaro.installer.usecase.AppUsageUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppUsageService_MembersInjector implements MembersInjector<AppUsageService> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppController> appControllerProvider;

  private final Provider<AppUsageUseCase> appUsageUseCaseProvider;

  private final Provider<DeviceProvisioner> deviceProvisionerProvider;

  private final Provider<AppUsageDao> appUsageDaoProvider;

  private final Provider<AppUsageRequestInfoDao> appUsageReqDaoProvider;

  private final Provider<AppUsageRequestSync> appUsageRequestSyncProvider;

  private final Provider<Context> contextProvider;

  /**
   * All nine providers are only stored. No value is requested until injectMembers runs, so
   * constructing the injector resolves none of the dependencies.
   */
  public AppUsageService_MembersInjector(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<AppUsageUseCase> appUsageUseCaseProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<AppUsageDao> appUsageDaoProvider,
      Provider<AppUsageRequestInfoDao> appUsageReqDaoProvider,
      Provider<AppUsageRequestSync> appUsageRequestSyncProvider, Provider<Context> contextProvider) {
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.appControllerProvider = appControllerProvider;
    this.appUsageUseCaseProvider = appUsageUseCaseProvider;
    this.deviceProvisionerProvider = deviceProvisionerProvider;
    this.appUsageDaoProvider = appUsageDaoProvider;
    this.appUsageReqDaoProvider = appUsageReqDaoProvider;
    this.appUsageRequestSyncProvider = appUsageRequestSyncProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Builds a new injector on every call. Nothing is cached, so each injector asks its own
   * providers afresh.
   */
  public static MembersInjector<AppUsageService> create(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<AppUsageUseCase> appUsageUseCaseProvider,
      Provider<DeviceProvisioner> deviceProvisionerProvider,
      Provider<AppUsageDao> appUsageDaoProvider,
      Provider<AppUsageRequestInfoDao> appUsageReqDaoProvider,
      Provider<AppUsageRequestSync> appUsageRequestSyncProvider, Provider<Context> contextProvider) {
    return new AppUsageService_MembersInjector(preferencesProvider, eventBusProvider, appControllerProvider, appUsageUseCaseProvider, deviceProvisionerProvider, appUsageDaoProvider, appUsageReqDaoProvider, appUsageRequestSyncProvider, contextProvider);
  }

  @Override
  public void injectMembers(AppUsageService instance) {
    // The base class's fields are written first, by the same setters BaseService_MembersInjector
    // uses. If any provider throws, this service's own fields below stay unset.
    BaseService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseService_MembersInjector.injectEventBus(instance, eventBusProvider.get());
    BaseService_MembersInjector.injectAppController(instance, appControllerProvider.get());
    injectSendAppUsage(instance, appUsageUseCaseProvider.get());
    injectSmfProperties(instance, deviceProvisionerProvider.get());
    injectAppUsageDao(instance, appUsageDaoProvider.get());
    injectAppUsageReqDao(instance, appUsageReqDaoProvider.get());
    // The AppUsageRequestSync is stored in the field named appUsageData.
    injectAppUsageData(instance, appUsageRequestSyncProvider.get());
    injectContext(instance, contextProvider.get());
  }

  /**
   * This setter is static, like the BaseService setters this class calls above, so another
   * injector can set the field without holding a provider.
   */
  public static void injectSendAppUsage(AppUsageService instance, AppUsageUseCase sendAppUsage) {
    instance.sendAppUsage = sendAppUsage;
  }

  public static void injectSmfProperties(AppUsageService instance,
      DeviceProvisioner smfProperties) {
    instance.smfProperties = smfProperties;
  }

  public static void injectAppUsageDao(AppUsageService instance, AppUsageDao appUsageDao) {
    instance.appUsageDao = appUsageDao;
  }

  public static void injectAppUsageReqDao(AppUsageService instance,
      AppUsageRequestInfoDao appUsageReqDao) {
    instance.appUsageReqDao = appUsageReqDao;
  }

  public static void injectAppUsageData(AppUsageService instance,
      AppUsageRequestSync appUsageData) {
    instance.appUsageData = appUsageData;
  }

  public static void injectContext(AppUsageService instance, Context context) {
    instance.context = context;
  }
}
