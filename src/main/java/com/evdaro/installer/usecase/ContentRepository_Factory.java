package com.evdaro.installer.usecase;

import com.evdaro.installer.database.ContentDao;
import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContentRepository_Factory implements Factory<ContentRepository> {
  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<DeviceBrandingChecker> deviceBrandingStatusProvider;

  public ContentRepository_Factory(Provider<ContentDao> contentDaoProvider, Provider<Preferences> preferencesProvider, Provider<DeviceBrandingChecker> deviceBrandingStatusProvider) {
    this.contentDaoProvider = contentDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.deviceBrandingStatusProvider = deviceBrandingStatusProvider;
  }

  @Override
  public ContentRepository get() {
    return new ContentRepository(contentDaoProvider.get(), preferencesProvider.get(), deviceBrandingStatusProvider.get());
  }

  public static ContentRepository_Factory create(Provider<ContentDao> contentDaoProvider, Provider<Preferences> preferencesProvider, Provider<DeviceBrandingChecker> deviceBrandingStatusProvider) {
    return new ContentRepository_Factory(contentDaoProvider, preferencesProvider, deviceBrandingStatusProvider);
  }

  public static ContentRepository newContentRepository(ContentDao contentDao, Preferences preferences, DeviceBrandingChecker deviceBrandingStatus) {
    return new ContentRepository(contentDao, preferences, deviceBrandingStatus);
  }
}
