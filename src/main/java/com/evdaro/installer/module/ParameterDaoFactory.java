/*
 * Creates ParameterDao instances for dependency injection by feeding a MainDatabase from the
 * provider into DatabaseModule through the static provideDao.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.ParameterDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ParameterDaoFactory implements Factory<ParameterDao> {
  private final Provider<MainDatabase> databaseProvider;

  public ParameterDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ParameterDao get() {
    // The provider is consulted on every call rather than once at construction.
    return provideDao(databaseProvider.get());
  }

  public static ParameterDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new ParameterDaoFactory(databaseProvider);
  }

  public static ParameterDao provideDao(MainDatabase database) {
    // A null result is turned into a NullPointerException.
    return Preconditions.checkNotNull(DatabaseModule.provideParameterDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
