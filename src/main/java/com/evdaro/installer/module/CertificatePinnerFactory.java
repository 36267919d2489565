/*
 * Builds the CertificatePinner that HttpModule derives from Preferences; the pinner it yields is
 * the type that CachedOkHttpClientFactory and RetrofitWithGsonFactory take as input.
 */
package com.evdaro.installer.module;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CertificatePinner;

public final class CertificatePinnerFactory implements Factory<CertificatePinner> {
  private final HttpModule httpModule;

  private final Provider<Preferences> preferencesProvider;

  public CertificatePinnerFactory(
      HttpModule httpModule, Provider<Preferences> preferencesProvider) {
    this.httpModule = httpModule;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public CertificatePinner get() {
    // Reads Preferences at call time, so each get() uses whatever Preferences the provider returns
    // then, and no pinner is remembered between calls.
    return provideCertificatePinner(httpModule, preferencesProvider.get());
  }

  public static CertificatePinnerFactory create(HttpModule httpModule, Provider<Preferences> preferencesProvider) {
    return new CertificatePinnerFactory(httpModule, preferencesProvider);
  }

  /**
   * A null pinner from the module fails here with a NullPointerException.
   */
  public static CertificatePinner provideCertificatePinner(HttpModule instance, Preferences preferences) {
    return Preconditions.checkNotNull(instance.provideCertificatePinner(preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
