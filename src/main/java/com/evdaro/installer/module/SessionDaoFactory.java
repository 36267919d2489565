/*
 * Supplies an AppUsageDao built by the helper module from a MainDatabase. The module and the
 * database provider are fixed at construction. Each get() fetches the database and routes through
 * the static provideAppUsageDao, which holds the only null check.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideAppUsageDao(MainDatabase)}.
 */
public final class SessionDaoFactory implements Factory<AppUsageDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public SessionDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppUsageDao get() {
    return provideAppUsageDao(module, databaseProvider.get());
  }

  public static SessionDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.SessionDaoFactory(module, databaseProvider);
  }

  public static AppUsageDao provideAppUsageDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // If the module returns null, checkNotNull throws a NullPointerException with this message
    // instead of returning it.
    return Preconditions.checkNotNull(module.provideAppUsageDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
