/*
 * Builds the MainDatabase through the helper module from an Android Context and a
 * DatabaseMigrator. Both come from providers that are queried only when get() runs. The static
 * provideMainDatabase then calls the module and rejects a null database. The DAO factories in this
 * package take a Provider of MainDatabase, which a factory of this type can fill.
 */
package com.evdaro.installer.module;

import android.content.Context;

import com.evdaro.installer.database.DatabaseMigrator;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideMainDatabase(Context, DatabaseMigrator)}.
 */
public final class MainDatabaseFactory implements Factory<MainDatabase> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<Context> contextProvider;
  /**
   * Supplies the DatabaseMigrator handed to the module as its second argument.
   */
  private final Provider<DatabaseMigrator> databaseConfigProvider;

  public MainDatabaseFactory(DatabaseModule.DatabaseModuleHelper module, Provider<Context> contextProvider,
          Provider<DatabaseMigrator> databaseConfigProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.databaseConfigProvider = databaseConfigProvider;
  }

  @Override
  public MainDatabase get() {
    // Java evaluates arguments left to right, so the Context is resolved before the migrator.
    return provideMainDatabase(module, contextProvider.get(), databaseConfigProvider.get());
  }

  public static MainDatabaseFactory create(DatabaseModule.DatabaseModuleHelper module, Provider<Context> contextProvider,
          Provider<DatabaseMigrator> databaseConfigProvider) {
    return new com.evdaro.installer.module.MainDatabaseFactory(module, contextProvider, databaseConfigProvider);
  }

  public static MainDatabase provideMainDatabase(DatabaseModule.DatabaseModuleHelper module, Context context,
          DatabaseMigrator databaseConfig) {
    // Throws a NullPointerException with the message below if the module returns no database.
    return Preconditions.checkNotNull(module.provideMainDatabase(context, databaseConfig),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
