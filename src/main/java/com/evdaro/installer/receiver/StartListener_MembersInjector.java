/*
 * Injects a StartListener's one dependency after construction. The stored provider supplies an
 * AppController when injectMembers runs, and injectAppController assigns it to mAppController.
 * Because the field is assigned directly, it must be visible from this package.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StartListener_MembersInjector implements MembersInjector<StartListener> {
  private final Provider<AppController> repositoryProvider;

  public StartListener_MembersInjector(Provider<AppController> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<StartListener> create(Provider<AppController> repositoryProvider) {
    return new StartListener_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(StartListener instance) {
    injectAppController(instance, repositoryProvider.get());
  }

  public static void injectAppController(StartListener instance, AppController appController) {
    instance.mAppController = appController;
  }
}
