/*
 * Builds an OkHttpClient from a ProgressInterceptor via DownloadStorageModule.provideOkHttpClient.
 * It is one step of a chain in this package: RetrofitFactory takes an OkHttpClient and
 * ApiServiceFactory takes a Retrofit, both through the same module.
 */
package com.evdaro.installer.module;

import com.evdaro.w.installer.dispatch.ProgressInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  private final DownloadStorageModule networkModule;

  /**
   * Supplies the ProgressInterceptor, the only input the module method needs besides the module
   * itself.
   */
  private final Provider<ProgressInterceptor> httpConfigProvider;

  public OkHttpClientFactory(
      DownloadStorageModule networkModule, Provider<ProgressInterceptor> httpConfigProvider) {
    this.networkModule = networkModule;
    this.httpConfigProvider = httpConfigProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(networkModule, httpConfigProvider.get());
  }

  public static OkHttpClientFactory create(
      DownloadStorageModule networkModule, Provider<ProgressInterceptor> httpConfigProvider) {
    return new OkHttpClientFactory(networkModule, httpConfigProvider);
  }

  public static OkHttpClient provideOkHttpClient(DownloadStorageModule instance, ProgressInterceptor httpConfig) {
    return Preconditions.checkNotNull(instance.provideOkHttpClient(httpConfig), "Cannot return null from a non-@Nullable @Provides method");
  }
}
