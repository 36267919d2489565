/*
 * Supplies a Gson for Dagger from the static GsonModule.provideGson, so unlike GsonFactory it
 * needs no module instance. The instance provideGson pulls the settings deserializer, the content
 * deserializer and the exclusion strategy from their providers on every call, in that order. The
 * static overload takes those three values already resolved. A null result is turned into a
 * NullPointerException by Preconditions.checkNotNull.
 */
package com.evdaro.installer.module;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.evdaro.w.installer.deserializer.ContentDeserializer;
import com.evdaro.w.installer.deserializer.SettingsDeserializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GsonProviderFactory implements Factory {
  private final Provider<SettingsDeserializer> settingsDeserializerProvider;

  private final Provider<ContentDeserializer> contentDeserializerProvider;

  private final Provider<ExclusionStrategy> exclusionStrategyProvider;

  public GsonProviderFactory(Provider<SettingsDeserializer> settingsDeserializerProvider,
      Provider<ContentDeserializer> contentDeserializerProvider,
      Provider<ExclusionStrategy> exclusionStrategyProvider) {
    this.settingsDeserializerProvider = settingsDeserializerProvider;
    this.contentDeserializerProvider = contentDeserializerProvider;
    this.exclusionStrategyProvider = exclusionStrategyProvider;
  }

  @Override
  public Object get() {
    return provideGson();
  }

  public Gson provideGson() {
    // The providers are read at call time, not in the constructor, so a provider that builds a new
    // object yields fresh deserializers for each Gson.
    return Preconditions.checkNotNull(GsonModule.provideGson(settingsDeserializerProvider.get(), contentDeserializerProvider.get(), exclusionStrategyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static GsonProviderFactory create(
      Provider<SettingsDeserializer> settingsDeserializerProvider,
      Provider<ContentDeserializer> contentDeserializerProvider,
      Provider<ExclusionStrategy> exclusionStrategyProvider) {
    return new GsonProviderFactory(settingsDeserializerProvider, contentDeserializerProvider, exclusionStrategyProvider);
  }

  /**
   * For callers that already hold the three dependencies; it skips the providers entirely.
   */
  public static Gson provideGson(SettingsDeserializer settingsDeserializer,
      ContentDeserializer contentDeserializer, ExclusionStrategy exclusionStrategy) {
    return Preconditions.checkNotNull(GsonModule.provideGson(settingsDeserializer, contentDeserializer, exclusionStrategy), "Cannot return null from a non-@Nullable @Provides method");
  }
}
