/*
 * Supplies an ActivationDao through the static DatabaseModule.provideActivationDao. Unlike the
 * module-backed factories, it holds only a database provider and no module instance.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.ActivationDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideActivationDao(MainDatabase)}.
 */
public final class CacheDaoProvider implements Factory<ActivationDao> {

  private final Provider<MainDatabase> databaseProvider;

  public CacheDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ActivationDao get() {
    // A fresh database lookup happens on each get(), and the static method can also be called
    // directly with a database in hand.
    return provideCacheDao(databaseProvider.get());
  }

  public static CacheDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new CacheDaoProvider(databaseProvider);
  }

  public static ActivationDao provideCacheDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideActivationDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
