/*
 * Writes an AppController into an OttListener's mAppController field. injectMembers asks the
 * stored provider for a value on every call, so injecting the same listener twice asks the
 * provider twice and the second result overwrites the field.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OttListener_MembersInjector implements MembersInjector<OttListener> {
  private final Provider<AppController> repositoryProvider;

  public OttListener_MembersInjector(Provider<AppController> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<OttListener> create(Provider<AppController> repositoryProvider) {
    return new OttListener_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(OttListener instance) {
    injectAppController(instance, repositoryProvider.get());
  }

  public static void injectAppController(OttListener instance, AppController appController) {
    instance.mAppController = appController;
  }
}
