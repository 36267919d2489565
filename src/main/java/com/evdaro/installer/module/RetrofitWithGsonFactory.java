/*
 * Builds the HttpModule variant of Retrofit from four injected inputs, Gson, a CertificatePinner,
 * an OkHttpClient and Preferences, all passed to HttpModule.provideRetrofit. Compared with
 * RetrofitFactory it adds a Gson and a pinner and goes through HttpModule instead of
 * DownloadStorageModule. The module instance is fixed at construction, while the four providers
 * are read on every get().
 */
package com.evdaro.installer.module;

import com.google.gson.Gson;
import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitWithGsonFactory implements Factory<Retrofit> {
  private final HttpModule httpModule;

  private final Provider<Gson> gsonProvider;

  private final Provider<CertificatePinner> certificatePinnerProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Preferences> preferencesProvider;

  public RetrofitWithGsonFactory(HttpModule httpModule, Provider<Gson> gsonProvider,
      Provider<CertificatePinner> certificatePinnerProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Preferences> preferencesProvider) {
    this.httpModule = httpModule;
    this.gsonProvider = gsonProvider;
    this.certificatePinnerProvider = certificatePinnerProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public Retrofit get() {
    // Arguments resolve left to right, so Gson comes first, then the pinner, then the client, then
    // Preferences; a provider that throws stops the later ones from being read.
    return provideRetrofit(httpModule, gsonProvider.get(), certificatePinnerProvider.get(), okHttpClientProvider.get(), preferencesProvider.get());
  }

  public static RetrofitWithGsonFactory create(HttpModule httpModule, Provider<Gson> gsonProvider,
      Provider<CertificatePinner> certificatePinnerProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Preferences> preferencesProvider) {
    return new RetrofitWithGsonFactory(httpModule, gsonProvider, certificatePinnerProvider, okHttpClientProvider, preferencesProvider);
  }

  /**
   * A null Retrofit from the module throws NullPointerException with the message below.
   */
  public static Retrofit provideRetrofit(HttpModule instance, Gson gson, CertificatePinner certificatePinner, OkHttpClient okHttpClient, Preferences preferences) {
    return Preconditions.checkNotNull(instance.provideRetrofit(gson, certificatePinner, okHttpClient, preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
