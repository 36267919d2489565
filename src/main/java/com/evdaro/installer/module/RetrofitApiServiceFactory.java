/*
 * Produces DeviceApi through HttpModule.provideApiService with a Retrofit from its provider. It
 * parallels ApiServiceFactory, which reaches the same type through DownloadStorageModule, and like
 * it caches nothing between get() calls.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.api.DeviceApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RetrofitApiServiceFactory implements Factory<DeviceApi> {
  private final HttpModule httpModule;

  private final Provider<Retrofit> retrofitProvider;

  public RetrofitApiServiceFactory(HttpModule httpModule, Provider<Retrofit> retrofitProvider) {
    this.httpModule = httpModule;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceApi get() {
    return provideApiService(httpModule, retrofitProvider.get());
  }

  public static RetrofitApiServiceFactory create(HttpModule httpModule, Provider<Retrofit> retrofitProvider) {
    return new RetrofitApiServiceFactory(httpModule, retrofitProvider);
  }

  /**
   * A null from the module throws NullPointerException with the message below.
   */
  public static DeviceApi provideApiService(HttpModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.provideApiService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
