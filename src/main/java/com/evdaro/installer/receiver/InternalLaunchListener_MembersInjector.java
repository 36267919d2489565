/*
 * Completes an InternalLaunchListener after it exists by writing its mAppController field.
 * injectMembers asks the stored provider for an AppController at call time and hands it to the
 * static injectAppController. The provider is not used before then, so building the injector does
 * not create an AppController.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InternalLaunchListener_MembersInjector implements MembersInjector<InternalLaunchListener> {
  private final Provider<AppController> repositoryProvider;

  public InternalLaunchListener_MembersInjector(Provider<AppController> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<InternalLaunchListener> create(
      Provider<AppController> repositoryProvider) {
    return new InternalLaunchListener_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(InternalLaunchListener instance) {
    injectAppController(instance, repositoryProvider.get());
  }

  public static void injectAppController(InternalLaunchListener instance,
      AppController appController) {
    instance.mAppController = appController;
  }
}
