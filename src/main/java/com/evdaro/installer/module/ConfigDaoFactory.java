/*
 * Produces a BookmarkStatusDao for the dependency graph. The constructor only stores the helper
 * module and the MainDatabase provider. The work happens in get(), which resolves the database and
 * hands both to the static provideBookmarkStatusDao, where the module's result is null-checked.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.BookmarkStatusDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} for {@link DatabaseModule.DatabaseModuleHelper#provideBookmarkStatusDao(MainDatabase)}.
 */
public final class ConfigDaoFactory implements Factory<BookmarkStatusDao> {

  private final DatabaseModule.DatabaseModuleHelper module;
  private final Provider<MainDatabase> databaseProvider;

  public ConfigDaoFactory(DatabaseModule.DatabaseModuleHelper module, Provider<MainDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BookmarkStatusDao get() {
    // Nothing is cached, so every call asks the module again for a DAO.
    return provideBookmarkStatusDao(module, databaseProvider.get());
  }

  public static ConfigDaoFactory create(DatabaseModule.DatabaseModuleHelper module,
          Provider<MainDatabase> databaseProvider) {
    return new com.evdaro.installer.module.ConfigDaoFactory(module, databaseProvider);
  }

  public static BookmarkStatusDao provideBookmarkStatusDao(DatabaseModule.DatabaseModuleHelper module, MainDatabase database) {
    // checkNotNull turns a null from the module into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.provideBookmarkStatusDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
