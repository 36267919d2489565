/*
 * Produces DeviceApi instances for injection by taking a Retrofit from its provider and passing it
 * to DownloadStorageModule.provideApiService. Nothing is cached here, so each get() call asks the
 * provider again and calls the module again.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.api.DeviceApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiServiceFactory implements Factory<DeviceApi> {
  private final DownloadStorageModule networkModule;

  private final Provider<Retrofit> retrofitProvider;

  public ApiServiceFactory(DownloadStorageModule networkModule, Provider<Retrofit> retrofitProvider) {
    this.networkModule = networkModule;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceApi get() {
    return provideApiService(networkModule, retrofitProvider.get());
  }

  public static ApiServiceFactory create(		DownloadStorageModule networkModule, 
      Provider<Retrofit> retrofitProvider) {
    return new ApiServiceFactory(networkModule, retrofitProvider);
  }

  /**
   * Static entry point usable without a factory instance; a null from the module becomes a
   * NullPointerException with the message below instead of reaching the consumer.
   */
  public static DeviceApi provideApiService(DownloadStorageModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.provideApiService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
