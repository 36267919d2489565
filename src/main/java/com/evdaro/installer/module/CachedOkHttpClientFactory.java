/*
 * Builds an OkHttpClient through HttpModule.provideOkHttpClient from three injected inputs: a
 * Cache, a CertificatePinner and a Context, the same types CacheFactory and
 * CertificatePinnerFactory produce. It is a separate source of OkHttpClient from
 * OkHttpClientFactory, which goes through DownloadStorageModule instead.
 */
package com.evdaro.installer.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * Holds the module instance because provideOkHttpClient is an instance method of HttpModule.
 */
public final class CachedOkHttpClientFactory implements Factory<OkHttpClient> {
  private final HttpModule httpModule;

  private final Provider<Cache> cacheProvider;

  private final Provider<CertificatePinner> certificatePinnerProvider;

  private final Provider<Context> contextProvider;

  public CachedOkHttpClientFactory(HttpModule httpModule, Provider<Cache> cacheProvider,
      Provider<CertificatePinner> certificatePinnerProvider, Provider<Context> contextProvider) {
    this.httpModule = httpModule;
    this.cacheProvider = cacheProvider;
    this.certificatePinnerProvider = certificatePinnerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    // Java evaluates the arguments left to right, so on every call the cache is resolved first,
    // then the pinner, then the context.
    return provideOkHttpClient(httpModule, cacheProvider.get(), certificatePinnerProvider.get(), contextProvider.get());
  }

  public static CachedOkHttpClientFactory create(HttpModule httpModule, Provider<Cache> cacheProvider,
      Provider<CertificatePinner> certificatePinnerProvider,
      Provider<Context> contextProvider) {
    return new CachedOkHttpClientFactory(httpModule, cacheProvider, certificatePinnerProvider, contextProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpModule instance, Cache cache,
      CertificatePinner certificatePinner, Context context) {
    return Preconditions.checkNotNull(instance.provideOkHttpClient(cache, certificatePinner, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
