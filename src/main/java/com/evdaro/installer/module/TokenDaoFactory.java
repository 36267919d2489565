/*
 * Provides an AppUsageRequestInfoDao by feeding a MainDatabase from the stored provider to the
 * helper module. get() defers to the static provideAppUsageRequestInfoDao, which calls
 * module.provideAppUsageRequestInfoDao. That method throws a NullPointerException if the module
 * returns null, so the DAO handed out is never null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppUsageRequestInfoDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideAppUsageRequestInfoDao(MainDatabase)}.
 */
public final class TokenDaoFactory implements Factory<AppUsageRequestInfoDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public TokenDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppUsageRequestInfoDao get() {
    // The provider is queried at call time, so each get() receives whatever database the binding
    // supplies at that moment.
    return provideAppUsageRequestInfoDao(module, databaseProvider.get());
  }

  public static TokenDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.TokenDaoFactory(module, databaseProvider);
  }

  public static AppUsageRequestInfoDao provideAppUsageRequestInfoDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideAppUsageRequestInfoDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
