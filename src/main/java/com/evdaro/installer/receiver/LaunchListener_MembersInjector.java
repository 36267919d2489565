/*
 * Gives a LaunchListener its AppController by field injection. The provider passed to create or
 * the constructor is only stored. injectMembers fetches one AppController and writes it to
 * mAppController through the static injectAppController, which any caller holding an AppController
 * can also call directly.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LaunchListener_MembersInjector implements MembersInjector<LaunchListener> {
  private final Provider<AppController> repositoryProvider;

  public LaunchListener_MembersInjector(Provider<AppController> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<LaunchListener> create(Provider<AppController> repositoryProvider) {
    return new LaunchListener_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(LaunchListener instance) {
    injectAppController(instance, repositoryProvider.get());
  }

  public static void injectAppController(LaunchListener instance, AppController appController) {
    instance.mAppController = appController;
  }
}
