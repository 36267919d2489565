/*
 * Provides a FolderDao for injection by routing a MainDatabase from the stored provider into the
 * helper module's provideFolderDao. The static provideFolderDao holds the only logic: it invokes
 * the module and guards against null, while get() merely supplies its arguments.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideFolderDao(MainDatabase)}.
 */
public final class EventDaoFactory implements Factory<FolderDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public EventDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FolderDao get() {
    // Each call resolves the database again; this factory keeps no DAO of its own.
    return provideFolderDao(module, databaseProvider.get());
  }

  public static EventDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.EventDaoFactory(module, databaseProvider);
  }

  public static FolderDao provideFolderDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideFolderDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
