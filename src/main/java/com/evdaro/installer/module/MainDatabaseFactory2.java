/*
 * Provides MainDatabase to the injection graph: get() takes a Context and a DatabaseMigrator from
 * their providers and passes both to provideDatabase, which lets DatabaseModule build the database
 * and refuses a null result.
 */
package com.evdaro.installer.module;

import android.content.Context;

import com.evdaro.installer.database.DatabaseMigrator;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainDatabaseFactory2 implements Factory<MainDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseMigrator> helperProvider;

  public MainDatabaseFactory2(Provider<Context> contextProvider,
      Provider<DatabaseMigrator> helperProvider) {
    this.contextProvider = contextProvider;
    this.helperProvider = helperProvider;
  }

  @Override
  public MainDatabase get() {
    // DatabaseModule.provideMainDatabase runs again on every call, so any reuse of one database
    // instance has to come from outside this factory.
    return provideDatabase(contextProvider.get(), helperProvider.get());
  }

  public static MainDatabaseFactory2 create(Provider<Context> contextProvider,
      Provider<DatabaseMigrator> helperProvider) {
    return new MainDatabaseFactory2(contextProvider, helperProvider);
  }

  public static MainDatabase provideDatabase(Context context, DatabaseMigrator helper) {
    return Preconditions.checkNotNull(DatabaseModule.provideMainDatabase(context, helper),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
