package com.evdaro.installer.usecase;

import android.content.Context;
import com.evdaro.installer.api.DeviceApi;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContentDownloader_Factory implements Factory<ContentDownloader> {
  private final Provider<DeviceApi> mtsApiProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  private final Provider<KeyStor> keyStoreProvider;

  public ContentDownloader_Factory(Provider<DeviceApi> mtsApiProvider, Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider, Provider<Context> contextProvider, Provider<KeyStor> keyStoreProvider) {
    this.mtsApiProvider = mtsApiProvider;
    this.eventBusProvider = eventBusProvider;
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public ContentDownloader get() {
    ContentDownloader instance = new ContentDownloader(mtsApiProvider.get(), eventBusProvider.get(), preferencesProvider.get(), contextProvider.get());
    instance.keyStore = keyStoreProvider.get();
    return instance;
  }

  public static ContentDownloader_Factory create(Provider<DeviceApi> mtsApiProvider, Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider, Provider<Context> contextProvider, Provider<KeyStor> keyStoreProvider) {
    return new ContentDownloader_Factory(mtsApiProvider, eventBusProvider, preferencesProvider, contextProvider, keyStoreProvider);
  }

  public static ContentDownloader newContentDownloader(DeviceApi mtsApi, EventBus eventBus, Preferences preferences, Context context) {
    return new ContentDownloader(mtsApi, eventBus, preferences, context);
  }
}
