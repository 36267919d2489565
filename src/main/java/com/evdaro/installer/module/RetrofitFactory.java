/*
 * Builds a Retrofit from an OkHttpClient and Preferences via
 * DownloadStorageModule.provideRetrofit. It sits between OkHttpClientFactory, whose product type
 * it consumes, and ApiServiceFactory, which consumes the Retrofit; get() reads both providers on
 * each call and caches nothing.
 */
package com.evdaro.installer.module;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
  private final DownloadStorageModule networkModule;

  /**
   * Written with the full okhttp3 name because OkHttpClient is not imported in this file.
   */
  private final Provider<okhttp3.OkHttpClient> okHttpClientProvider;

  private final Provider<Preferences> preferencesProvider;

  public RetrofitFactory(DownloadStorageModule networkModule,
      Provider<okhttp3.OkHttpClient> okHttpClientProvider, Provider<Preferences> preferencesProvider) {
    this.networkModule = networkModule;
    this.okHttpClientProvider = okHttpClientProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public Retrofit get() {
    // The client is resolved before Preferences, by Java's left-to-right argument order.
    return provideRetrofit(networkModule, okHttpClientProvider.get(), preferencesProvider.get());
  }

  public static RetrofitFactory create(		DownloadStorageModule networkModule,
      Provider<okhttp3.OkHttpClient> okHttpClientProvider, Provider<Preferences> preferencesProvider) {
    return new RetrofitFactory(networkModule, okHttpClientProvider, preferencesProvider);
  }

  /**
   * Static form for callers that already hold both values; a null Retrofit throws
   * NullPointerException.
   */
  public static Retrofit provideRetrofit(DownloadStorageModule instance, okhttp3.OkHttpClient okHttpClient, Preferences preferences) {
    return Preconditions.checkNotNull(instance.provideRetrofit(okHttpClient, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
