/*
 * Gives the injection graph a ReportDao: get() takes a MainDatabase from its provider and
 * provideDao asks DatabaseModule for the DAO, throwing if it comes back null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.ReportDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ReportDaoFactory implements Factory<ReportDao> {
  private final Provider<MainDatabase> databaseProvider;

  public ReportDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ReportDao get() {
    return provideDao(databaseProvider.get());
  }

  public static ReportDaoFactory create(Provider<MainDatabase> databaseProvider) {
    // Only stores the provider; no database is fetched here.
    return new ReportDaoFactory(databaseProvider);
  }

  public static ReportDao provideDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideReportDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
