/*
 * Produces a LayoutImporter, built from a MainDatabase, for injection. The constructor pairs the
 * helper module with a database provider. Each get() pulls the current database from that provider
 * and routes through the static provideLayoutImporter, which invokes the module and refuses null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.LayoutImporter;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideLayoutImporter(MainDatabase)}.
 */
public final class ContactDaoFactory implements Factory<LayoutImporter> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public ContactDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LayoutImporter get() {
    // The database lookup happens at call time, not at construction, so the provider is not
    // touched when the factory is created.
    return provideLayoutImporter(module, databaseProvider.get());
  }

  public static ContactDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.ContactDaoFactory(module, databaseProvider);
  }

  public static LayoutImporter provideLayoutImporter(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    return Preconditions.checkNotNull(module.provideLayoutImporter(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
