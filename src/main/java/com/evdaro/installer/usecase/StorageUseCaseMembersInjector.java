/*
 * Sets the mKeyStore field of an existing AppUsageUseCase. injectMembers calls injectFields, which
 * takes one KeyStor from the provider and passes it to the static setter that
 * StorageUseCaseFactory also uses.
 */
package com.evdaro.installer.usecase;

import com.evdaro.w.installer.security.KeyStor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StorageUseCaseMembersInjector implements MembersInjector<AppUsageUseCase> {
  private final Provider<KeyStor> keyStorProvider;

  public StorageUseCaseMembersInjector(Provider<KeyStor> keyStorProvider) {
    this.keyStorProvider = keyStorProvider;
  }

  public static MembersInjector<AppUsageUseCase> create(Provider<KeyStor> keyStorProvider) {
    return new StorageUseCaseMembersInjector(keyStorProvider);
  }

  @Override
  public void injectMembers(AppUsageUseCase instance) {
    injectFields(instance);
  }

  public void injectFields(AppUsageUseCase instance) {
    setKeyStore(instance, keyStorProvider.get());
  }

  /**
   * A plain assignment that replaces any earlier key store; the field must be visible to this
   * package.
   */
  public static void setKeyStore(AppUsageUseCase instance, KeyStor keyStore) {
    instance.mKeyStore = keyStore;
  }
}
