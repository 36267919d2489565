/*
 * Provides TransitionHistoryDao for injection; get() draws a MainDatabase from the injected
 * provider and passes it to provideDao, which delegates to DatabaseModule.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.TransitionHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TransitionHistoryDaoFactory implements Factory<TransitionHistoryDao> {
  private final Provider<MainDatabase> databaseProvider;

  public TransitionHistoryDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TransitionHistoryDao get() {
    return provideDao(databaseProvider.get());
  }

  public static TransitionHistoryDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new TransitionHistoryDaoFactory(databaseProvider);
  }

  /**
   * Static so callers holding a database can get the DAO without building a factory; the same null
   * check applies on both paths.
   */
  public static TransitionHistoryDao provideDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideTransitionHistoryDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
