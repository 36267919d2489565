/*
 * Supplies an AppTrayItemDao by giving the held helper module a MainDatabase drawn from the
 * provider. create() is a static shortcut for the constructor. get() delegates to the static
 * provideAppTrayItemDao, where the module is called and a null result is rejected with a
 * NullPointerException.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideAppTrayItemDao(MainDatabase)}.
 */
public final class ProfileDaoFactory implements Factory<AppTrayItemDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public ProfileDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppTrayItemDao get() {
    // The database is resolved lazily, at each call, rather than when the factory is built.
    return provideAppTrayItemDao(module, databaseProvider.get());
  }

  public static ProfileDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.ProfileDaoFactory(module, databaseProvider);
  }

  public static AppTrayItemDao provideAppTrayItemDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideAppTrayItemDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
