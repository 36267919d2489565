/*
 * Makes a StatusDao injectable. get() takes a MainDatabase from its provider and hands it, with
 * the helper module, to the static provideStatusDao, which calls the module and rejects null. The
 * static method also works without a factory for callers holding both arguments.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.StatusDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideStatusDao(MainDatabase)}.
 */
public final class ReportDaoFactory implements Factory<StatusDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public ReportDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StatusDao get() {
    // The database lookup happens per call, not at construction.
    return provideStatusDao(module, databaseProvider.get());
  }

  public static ReportDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.ReportDaoFactory(module, databaseProvider);
  }

  public static StatusDao provideStatusDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideStatusDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
