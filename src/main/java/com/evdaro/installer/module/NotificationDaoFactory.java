/*
 * Provides an OttUserResponseStatusDao for injection. The factory keeps the helper module and a
 * MainDatabase provider. get() obtains the database and forwards both to the static
 * provideOttUserResponseStatusDao, which asks the module for the DAO and fails fast on null.
 * Callers that already hold a database can skip the factory and call that method directly.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.OttUserResponseStatusDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideOttUserResponseStatusDao(MainDatabase)}.
 */
public final class NotificationDaoFactory implements Factory<OttUserResponseStatusDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public NotificationDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public OttUserResponseStatusDao get() {
    // Every get() calls the database provider and the module again; no instance is cached here.
    return provideOttUserResponseStatusDao(module, databaseProvider.get());
  }

  public static NotificationDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.NotificationDaoFactory(module, databaseProvider);
  }

  public static OttUserResponseStatusDao provideOttUserResponseStatusDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideOttUserResponseStatusDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
