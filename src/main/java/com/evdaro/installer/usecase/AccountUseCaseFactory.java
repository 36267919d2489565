/*
 * Supplies AppUsageRequestSync instances to Dagger by pulling an AppUsageRequestInfoDao from the
 * held provider on every get(). create() and the constructor are interchangeable ways to build the
 * factory.
 */
package com.evdaro.installer.usecase;

import com.evdaro.installer.database.AppUsageRequestInfoDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountUseCaseFactory implements Factory<AppUsageRequestSync> {
  private final Provider<AppUsageRequestInfoDao> appUsageRequestInfoDaoProvider;

  public AccountUseCaseFactory(Provider<AppUsageRequestInfoDao> appUsageRequestInfoDaoProvider) {
    this.appUsageRequestInfoDaoProvider = appUsageRequestInfoDaoProvider;
  }

  @Override
  public AppUsageRequestSync get() {
    return provideInstance();
  }

  /**
   * Builds a fresh AppUsageRequestSync per call; whether the DAO is shared between instances
   * depends on how its provider is bound.
   */
  public AppUsageRequestSync provideInstance() {
    return new AppUsageRequestSync(
        appUsageRequestInfoDaoProvider.get());
  }

  public static AccountUseCaseFactory create(
      Provider<AppUsageRequestInfoDao> appUsageRequestInfoDaoProvider) {
    return new AccountUseCaseFactory(appUsageRequestInfoDaoProvider);
  }
}
