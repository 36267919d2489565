package com.evdaro.installer.usecase;

import android.content.Context;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContentInstallFilter_Factory implements Factory<ContentInstallFilter> {
  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Context> contextProvider;

  public ContentInstallFilter_Factory(Provider<StatusDao> statusDaoProvider, Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider, Provider<Context> contextProvider) {
    this.statusDaoProvider = statusDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ContentInstallFilter get() {
    return new ContentInstallFilter(statusDaoProvider.get(), preferencesProvider.get(), eventBusProvider.get(), contextProvider.get());
  }

  public static ContentInstallFilter_Factory create(Provider<StatusDao> statusDaoProvider, Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider, Provider<Context> contextProvider) {
    return new ContentInstallFilter_Factory(statusDaoProvider, preferencesProvider, eventBusProvider, contextProvider);
  }

  public static ContentInstallFilter newContentInstallFilter(StatusDao statusDao, Preferences preferences, EventBus eventBus, Context context) {
    return new ContentInstallFilter(statusDao, preferences, eventBus, context);
  }
}
