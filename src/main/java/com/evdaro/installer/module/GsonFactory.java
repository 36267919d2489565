/*
 * Supplies a Gson for Dagger by passing the settings deserializer, the content deserializer and
 * the exclusion strategy to provideGson on a held GsonModule.Companion. Each call to get or to the
 * instance provideGson asks the three providers afresh, in that order, so whether those objects
 * are shared depends on how the providers are scoped. The static provideGson does the same with
 * values that are already resolved. Preconditions.checkNotNull turns a null Gson into a
 * NullPointerException carrying the message shown.
 */
package com.evdaro.installer.module;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.evdaro.w.installer.deserializer.ContentDeserializer;
import com.evdaro.w.installer.deserializer.SettingsDeserializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GsonFactory implements Factory {
  private final GsonModule.Companion module;

  private final Provider<SettingsDeserializer> settingsDeserializerProvider;

  private final Provider<ContentDeserializer> contentDeserializerProvider;

  private final Provider<ExclusionStrategy> exclusionStrategyProvider;

  public GsonFactory(GsonModule.Companion module,
      Provider<SettingsDeserializer> settingsDeserializerProvider,
      Provider<ContentDeserializer> contentDeserializerProvider,
      Provider<ExclusionStrategy> exclusionStrategyProvider) {
    this.module = module;
    this.settingsDeserializerProvider = settingsDeserializerProvider;
    this.contentDeserializerProvider = contentDeserializerProvider;
    this.exclusionStrategyProvider = exclusionStrategyProvider;
  }

  @Override
  public Object get() {
    return provideGson();
  }

  public Gson provideGson() {
    // A null from the module fails here rather than reaching the injection site.
    return Preconditions.checkNotNull(module.provideGson(settingsDeserializerProvider.get(), contentDeserializerProvider.get(), exclusionStrategyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only stores its arguments; no provider is queried until get is called.
   */
  public static GsonFactory create(GsonModule.Companion module,
      Provider<SettingsDeserializer> settingsDeserializerProvider,
      Provider<ContentDeserializer> contentDeserializerProvider,
      Provider<ExclusionStrategy> exclusionStrategyProvider) {
    return new GsonFactory(module, settingsDeserializerProvider, contentDeserializerProvider, exclusionStrategyProvider);
  }

  public static Gson provideGson(GsonModule.Companion module,
      SettingsDeserializer settingsDeserializer, ContentDeserializer contentDeserializer,
      ExclusionStrategy exclusionStrategy) {
    return Preconditions.checkNotNull(module.provideGson(settingsDeserializer, contentDeserializer, exclusionStrategy), "Cannot return null from a non-@Nullable @Provides method");
  }
}
