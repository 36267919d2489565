package com.evdaro.installer.usecase;

import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.DeletedAppTrackerDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppEventsUseCase_Factory implements Factory<AppEventsUseCase> {
  private final Provider<DeletedAppTrackerDao> deletedAppTrackingDaoProvider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<ReportStore> storeReportProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<KeyStor> mKeyStoreProvider;

  public AppEventsUseCase_Factory(Provider<DeletedAppTrackerDao> deletedAppTrackingDaoProvider, Provider<ContentDao> contentDaoProvider, Provider<ReportStore> storeReportProvider, Provider<Preferences> preferencesProvider, Provider<KeyStor> mKeyStoreProvider) {
    this.deletedAppTrackingDaoProvider = deletedAppTrackingDaoProvider;
    this.contentDaoProvider = contentDaoProvider;
    this.storeReportProvider = storeReportProvider;
    this.preferencesProvider = preferencesProvider;
    this.mKeyStoreProvider = mKeyStoreProvider;
  }

  @Override
  public AppEventsUseCase get() {
    return new AppEventsUseCase(deletedAppTrackingDaoProvider.get(), contentDaoProvider.get(), storeReportProvider.get(), preferencesProvider.get(), mKeyStoreProvider.get());
  }

  public static AppEventsUseCase_Factory create(Provider<DeletedAppTrackerDao> deletedAppTrackingDaoProvider, Provider<ContentDao> contentDaoProvider, Provider<ReportStore> storeReportProvider, Provider<Preferences> preferencesProvider, Provider<KeyStor> mKeyStoreProvider) {
    return new AppEventsUseCase_Factory(deletedAppTrackingDaoProvider, contentDaoProvider, storeReportProvider, preferencesProvider, mKeyStoreProvider);
  }

  public static AppEventsUseCase newAppEventsUseCase(DeletedAppTrackerDao deletedAppTrackingDao, ContentDao contentDao, ReportStore storeReport, Preferences preferences, KeyStor mKeyStore) {
    return new AppEventsUseCase(deletedAppTrackingDao, contentDao, storeReport, preferences, mKeyStore);
  }
}
