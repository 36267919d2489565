/*
 * Supplies a ContentDao by handing the stored helper module a MainDatabase from the provider. The
 * static provideContentDao does the work, calling the module and rejecting null. get() only
 * gathers its two arguments and fetches the database fresh on each call.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideContentDao(MainDatabase)}.
 */
public final class UserDaoFactory implements Factory<ContentDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public UserDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ContentDao get() {
    // No DAO is stored, so each call repeats the module call.
    return provideContentDao(module, databaseProvider.get());
  }

  public static UserDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.UserDaoFactory(module, databaseProvider);
  }

  public static ContentDao provideContentDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideContentDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
