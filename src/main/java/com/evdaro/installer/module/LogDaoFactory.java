/*
 * Supplies a DeletedAppTrackerDao, made by the helper module from a MainDatabase. The factory
 * stores the module and a database provider at construction and does nothing until get(). get()
 * then fetches the database and calls the static provideDeletedAppTrackerDao to build and
 * null-check the DAO.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.DeletedAppTrackerDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideDeletedAppTrackerDao(MainDatabase)}.
 */
public final class LogDaoFactory implements Factory<DeletedAppTrackerDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public LogDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DeletedAppTrackerDao get() {
    return provideDeletedAppTrackerDao(module, databaseProvider.get());
  }

  public static LogDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.LogDaoFactory(module, databaseProvider);
  }

  public static DeletedAppTrackerDao provideDeletedAppTrackerDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // A null here becomes a NullPointerException with this message, so injection sites never see
    // null.
    return Preconditions.checkNotNull(module.provideDeletedAppTrackerDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
