/*
 * Fills the mAppController field of an AppListener after the object exists. injectMembers takes an
 * AppController from the stored provider and passes it to the static injectAppController, which
 * callers can also use directly to set the field.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppListener_MembersInjector implements MembersInjector<AppListener> {
  private final Provider<AppController> repositoryProvider;

  public AppListener_MembersInjector(Provider<AppController> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<AppListener> create(Provider<AppController> repositoryProvider) {
    return new AppListener_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(AppListener instance) {
    injectAppController(instance, repositoryProvider.get());
  }

  public static void injectAppController(AppListener instance, AppController appController) {
    instance.mAppController = appController;
  }
}
