/*
 * Fills the mKeyStore field of an already-built ReportUseCase from a KeyStor provider.
 * injectMembers delegates to injectFields, which reads the provider once and hands the value to
 * the static setter that CryptoUseCaseFactory also calls.
 */
package com.evdaro.installer.usecase;

import com.evdaro.w.installer.security.KeyStor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CryptoUseCaseMembersInjector implements MembersInjector<ReportUseCase> {
  private final Provider<KeyStor> keyStorProvider;

  public CryptoUseCaseMembersInjector(Provider<KeyStor> keyStorProvider) {
    this.keyStorProvider = keyStorProvider;
  }

  public static MembersInjector<ReportUseCase> create(Provider<KeyStor> keyStorProvider) {
    return new CryptoUseCaseMembersInjector(keyStorProvider);
  }

  @Override
  public void injectMembers(ReportUseCase instance) {
    injectFields(instance);
  }

  public void injectFields(ReportUseCase instance) {
    setKeyStore(instance, keyStorProvider.get());
  }

  /**
   * Writes the field directly, so mKeyStore must stay visible to this package.
   */
  public static void setKeyStore(ReportUseCase instance, KeyStor keyStore) {
    instance.mKeyStore = keyStore;
  }
}
