/*
 * Supplies a TransitionHistoryDao to the Dagger graph. It does this by handing a MainDatabase,
 * fetched from the stored provider, to the helper module's provideTransitionHistoryDao. get()
 * delegates to the static method, which can also be called directly by code that already holds the
 * module and a database.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.TransitionHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideTransitionHistoryDao(MainDatabase)}.
 */
public final class AccountDaoFactory implements Factory<TransitionHistoryDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public AccountDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TransitionHistoryDao get() {
    // The database provider is queried on every call, so whether DAOs share one database depends
    // on how that provider is bound.
    return provideTransitionHistoryDao(module, databaseProvider.get());
  }

  public static AccountDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.AccountDaoFactory(module, databaseProvider);
  }

  public static TransitionHistoryDao provideTransitionHistoryDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // A null from the module fails here with a NullPointerException and the message below.
    return Preconditions.checkNotNull(module.provideTransitionHistoryDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
