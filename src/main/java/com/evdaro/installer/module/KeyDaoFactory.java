/*
 * Makes a ReportDao available to the graph. get() fetches a MainDatabase from its provider and
 * passes it, with the stored helper module, to the static provideReportDao. That static method
 * calls module.provideReportDao and throws if the module yields null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.ReportDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideReportDao(MainDatabase)}.
 */
public final class KeyDaoFactory implements Factory<ReportDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public KeyDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ReportDao get() {
    // No result is kept, so two calls share a DAO only if the module returns the same one.
    return provideReportDao(module, databaseProvider.get());
  }

  public static KeyDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.KeyDaoFactory(module, databaseProvider);
  }

  public static ReportDao provideReportDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideReportDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
