/*
 * Supplies an AppTrayItemDao through the static DatabaseModule.provideAppTrayItemDao. Only a
 * MainDatabase provider is held, and no module instance is needed.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideAppTrayItemDao(MainDatabase)}.
 */
public final class ProfileDaoProvider implements Factory<AppTrayItemDao> {

  private final Provider<MainDatabase> databaseProvider;

  public ProfileDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppTrayItemDao get() {
    return provideProfileDao(databaseProvider.get());
  }

  public static ProfileDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new ProfileDaoProvider(databaseProvider);
  }

  public static AppTrayItemDao provideProfileDao(MainDatabase database) {
    // A null from the module throws a NullPointerException with the message below, for get() and
    // direct callers alike.
    return Preconditions.checkNotNull(DatabaseModule.provideAppTrayItemDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
