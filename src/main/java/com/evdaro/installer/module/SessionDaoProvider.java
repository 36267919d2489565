/*
 * Supplies an AppUsageDao via the static DatabaseModule.provideAppUsageDao. It needs just a
 * MainDatabase provider and no module object.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideAppUsageDao(MainDatabase)}.
 */
public final class SessionDaoProvider implements Factory<AppUsageDao> {

  private final Provider<MainDatabase> databaseProvider;

  public SessionDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppUsageDao get() {
    // The database is looked up on every get(), and provideSessionDao applies the same null check
    // to direct calls.
    return provideSessionDao(databaseProvider.get());
  }

  public static SessionDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new SessionDaoProvider(databaseProvider);
  }

  public static AppUsageDao provideSessionDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideAppUsageDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
