/*
 * Creates an AppTrayInstaller for each Dagger request by reading an AppTrayItemDao, Preferences
 * and a Context from the three providers captured at construction. The static create() only
 * forwards to the constructor, and get() delegates to provideInstance(), so both routes yield
 * identically wired objects.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseUseCaseFactory implements Factory<AppTrayInstaller> {
  private final Provider<AppTrayItemDao> appTrayItemDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  public DatabaseUseCaseFactory(Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<Preferences> preferencesProvider, Provider<Context> contextProvider) {
    this.appTrayItemDaoProvider = appTrayItemDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppTrayInstaller get() {
    return provideInstance();
  }

  /**
   * Provider order must match the AppTrayInstaller constructor's parameters: the DAO is fetched
   * first, then Preferences, then the Context.
   */
  public AppTrayInstaller provideInstance() {
    return new AppTrayInstaller(
        appTrayItemDaoProvider.get(),
        preferencesProvider.get(),
        contextProvider.get());
  }

  public static DatabaseUseCaseFactory create(
      Provider<AppTrayItemDao> appTrayItemDaoProvider,
      Provider<Preferences> preferencesProvider,
      Provider<Context> contextProvider) {
    return new DatabaseUseCaseFactory(appTrayItemDaoProvider, preferencesProvider, contextProvider);
  }
}
