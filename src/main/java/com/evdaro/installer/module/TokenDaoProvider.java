/*
 * Supplies an AppUsageRequestInfoDao through the static
 * DatabaseModule.provideAppUsageRequestInfoDao. With no module instance to hold, its only state is
 * the MainDatabase provider.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppUsageRequestInfoDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideAppUsageRequestInfoDao(MainDatabase)}.
 */
public final class TokenDaoProvider implements Factory<AppUsageRequestInfoDao> {

  private final Provider<MainDatabase> databaseProvider;

  public TokenDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppUsageRequestInfoDao get() {
    return provideTokenDao(databaseProvider.get());
  }

  public static TokenDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new TokenDaoProvider(databaseProvider);
  }

  public static AppUsageRequestInfoDao provideTokenDao(MainDatabase database) {
    // A null result from the module stops here with a NullPointerException and this message, both
    // for get() and for direct calls.
    return Preconditions.checkNotNull(DatabaseModule.provideAppUsageRequestInfoDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
