/*
 * Supplies a LayoutImporter, obtained from DatabaseModule with a MainDatabase, to dependency
 * injection; get() fetches the database from the provider and goes through provideDao, which
 * callers can also use directly with a database in hand.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.LayoutImporter;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LayoutImporterFactory implements Factory<LayoutImporter> {
  private final Provider<MainDatabase> databaseProvider;

  public LayoutImporterFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LayoutImporter get() {
    return provideDao(databaseProvider.get());
  }

  public static LayoutImporterFactory create(Provider<MainDatabase> databaseProvider) {
    return new LayoutImporterFactory(databaseProvider);
  }

  public static LayoutImporter provideDao(MainDatabase database) {
    // Null from DatabaseModule becomes a NullPointerException here.
    return Preconditions.checkNotNull(DatabaseModule.provideLayoutImporter(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
