/*
 * Supplies StatusDao to dependency injection, built by DatabaseModule from a MainDatabase that
 * get() pulls from its provider on each call.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.StatusDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StatusDaoFactory implements Factory<StatusDao> {
  private final Provider<MainDatabase> databaseProvider;

  public StatusDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StatusDao get() {
    return provideDao(databaseProvider.get());
  }

  public static StatusDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new StatusDaoFactory(databaseProvider);
  }

  public static StatusDao provideDao(MainDatabase database) {
    // Preconditions.checkNotNull throws NullPointerException with this message if the module hands
    // back null, instead of injecting null.
    return Preconditions.checkNotNull(DatabaseModule.provideStatusDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
