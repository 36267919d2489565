/*
 * Supplies a BookmarkDao from the static DatabaseModule.provideBookmarkDao. It needs only a
 * MainDatabase provider, since no module instance is called.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.BookmarkDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule#provideBookmarkDao(MainDatabase)}.
 */
public final class DeviceDaoProvider implements Factory<BookmarkDao> {

  private final Provider<MainDatabase> databaseProvider;

  public DeviceDaoProvider(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BookmarkDao get() {
    // The database is fetched anew from the provider on each get(), and the result goes through
    // the same null check as direct calls to provideDeviceDao.
    return provideDeviceDao(databaseProvider.get());
  }

  public static DeviceDaoProvider create(Provider<MainDatabase> databaseProvider) {
    return new DeviceDaoProvider(databaseProvider);
  }

  public static BookmarkDao provideDeviceDao(MainDatabase database) {
    return Preconditions.checkNotNull(DatabaseModule.provideBookmarkDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
