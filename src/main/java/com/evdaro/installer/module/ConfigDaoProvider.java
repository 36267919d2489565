/*
 * Supplies a BookmarkStatusDao by passing the database from its single provider to the static
 * DatabaseModule.provideBookmarkStatusDao; no module object is involved.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.BookmarkStatusDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideBookmarkStatusDao(MainDatabase)}.
 */
public final class ConfigDaoProvider implements Factory<BookmarkStatusDao> {

  private final Provider<MainDatabase> databaseProvider;

  public ConfigDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BookmarkStatusDao get() {
    return provideConfigDao(databaseProvider.get());
  }

  public static ConfigDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new ConfigDaoProvider(databaseProvider);
  }

  public static BookmarkStatusDao provideConfigDao(MainDatabase database) {
    // The static method can be called without a factory instance, and a null from the module fails
    // here with a NullPointerException instead of propagating.
    return Preconditions.checkNotNull(DatabaseModule.provideBookmarkStatusDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
