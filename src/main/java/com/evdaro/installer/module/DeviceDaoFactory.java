/*
 * Yields a BookmarkDao by giving the stored helper module a MainDatabase obtained from the
 * provider. get() is the injection path and delegates to the static provideBookmarkDao, so both
 * routes share one null check.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.BookmarkDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideBookmarkDao(MainDatabase)}.
 */
public final class DeviceDaoFactory implements Factory<BookmarkDao> {

  /**
   * Helper module whose provideBookmarkDao builds the DAO; this class holds it but never creates
   * it.
   */
  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public DeviceDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BookmarkDao get() {
    return provideBookmarkDao(module, databaseProvider.get());
  }

  public static DeviceDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.DeviceDaoFactory(module, databaseProvider);
  }

  public static BookmarkDao provideBookmarkDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // A null result from the module raises a NullPointerException with the message below.
    return Preconditions.checkNotNull(module.provideBookmarkDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
