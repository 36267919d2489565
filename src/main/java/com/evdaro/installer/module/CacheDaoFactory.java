/*
 * Builds an ActivationDao for injection. get() takes a MainDatabase from the held provider and
 * passes it, with the stored helper module, to the static provideActivationDao. That method calls
 * the module and rejects a null result; create() is a static shortcut for the constructor.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.ActivationDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideActivationDao(MainDatabase)}.
 */
public final class CacheDaoFactory implements Factory<ActivationDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public CacheDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ActivationDao get() {
    return provideActivationDao(module, databaseProvider.get());
  }

  public static CacheDaoFactory create(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.CacheDaoFactory(module, databaseProvider);
  }

  public static ActivationDao provideActivationDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // If module.provideActivationDao returns null, checkNotNull throws a NullPointerException with
    // this message, so null never reaches an injection site.
    return Preconditions.checkNotNull(module.provideActivationDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
