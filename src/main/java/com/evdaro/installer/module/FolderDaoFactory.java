/*
 * Hands out a FolderDao to the injection graph by pulling a MainDatabase from its provider on each
 * get() and letting DatabaseModule derive the DAO from it.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FolderDaoFactory implements Factory<FolderDao> {
  private final Provider<MainDatabase> databaseProvider;

  public FolderDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FolderDao get() {
    return provideDao(databaseProvider.get());
  }

  /**
   * Creating the factory only stores the provider; the database is first requested when get()
   * runs.
   */
  public static FolderDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new FolderDaoFactory(databaseProvider);
  }

  public static FolderDao provideDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideFolderDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
