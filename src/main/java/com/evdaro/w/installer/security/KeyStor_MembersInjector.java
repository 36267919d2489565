/*
 * Sets the mJNIHelper field of an existing KeyStor. injectMembers asks the provider for a
 * JNIHelper and writes it through injectMJNIHelper, the same static setter KeyStor_Factory.get
 * calls right after construction.
 */
package com.evdaro.w.installer.security;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KeyStor_MembersInjector implements MembersInjector<KeyStor> {
  private final Provider<JNIHelper> jniHelperProvider;

  public KeyStor_MembersInjector(Provider<JNIHelper> jniHelperProvider) {
    this.jniHelperProvider = jniHelperProvider;
  }

  public static MembersInjector<KeyStor> create(Provider<JNIHelper> jniHelperProvider) {
    return new KeyStor_MembersInjector(jniHelperProvider);
  }

  @Override
  public void injectMembers(KeyStor instance) {
    injectMJNIHelper(instance, jniHelperProvider.get());
  }

  public static void injectMJNIHelper(KeyStor instance, JNIHelper mJNIHelper) {
    instance.mJNIHelper = mJNIHelper;
  }
}
