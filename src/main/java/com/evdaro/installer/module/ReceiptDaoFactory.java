/*
 * Produces a ParameterDao by passing a MainDatabase from the stored provider to the helper module.
 * The constructor only records its two inputs. get() resolves the database and calls the static
 * provideParameterDao, which invokes module.provideParameterDao and turns a null result into a
 * NullPointerException.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.ParameterDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideParameterDao(MainDatabase)}.
 */
public final class ReceiptDaoFactory implements Factory<ParameterDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public ReceiptDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ParameterDao get() {
    // Nothing is cached; each call repeats the database lookup and the module call.
    return provideParameterDao(module, databaseProvider.get());
  }

  public static ReceiptDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.ReceiptDaoFactory(module, databaseProvider);
  }

  public static ParameterDao provideParameterDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideParameterDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
