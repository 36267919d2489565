/*
 * Sets mKeyStore on an existing RegistrationUseCase. injectMembers calls injectFields, which takes
 * one KeyStor from the provider and assigns it through the static setter shared with
 * KeyUseCaseFactory.
 */
package com.evdaro.installer.usecase;

import com.evdaro.w.installer.security.KeyStor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KeyUseCaseMembersInjector implements MembersInjector<RegistrationUseCase> {
  private final Provider<KeyStor> keyStorProvider;

  public KeyUseCaseMembersInjector(Provider<KeyStor> keyStorProvider) {
    this.keyStorProvider = keyStorProvider;
  }

  public static MembersInjector<RegistrationUseCase> create(Provider<KeyStor> keyStorProvider) {
    return new KeyUseCaseMembersInjector(keyStorProvider);
  }

  @Override
  public void injectMembers(RegistrationUseCase instance) {
    injectFields(instance);
  }

  public void injectFields(RegistrationUseCase instance) {
    setKeyStore(instance, keyStorProvider.get());
  }

  /**
   * Direct field write: any later value replaces an earlier one, and mKeyStore must remain
   * accessible from this package.
   */
  public static void setKeyStore(RegistrationUseCase instance, KeyStor keyStore) {
    instance.mKeyStore = keyStore;
  }
}
