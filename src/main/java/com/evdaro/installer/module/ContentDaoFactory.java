/*
 * Produces a ContentDao for Dagger injection; each get() fetches a MainDatabase from the provider
 * and runs it through provideDao, which asks DatabaseModule for the DAO.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentDaoFactory implements Factory<ContentDao> {
  private final Provider<MainDatabase> databaseProvider;

  public ContentDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ContentDao get() {
    return provideDao(databaseProvider.get());
  }

  public static ContentDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new ContentDaoFactory(databaseProvider);
  }

  public static ContentDao provideDao(MainDatabase database) {
    // A null DAO throws NullPointerException with this message rather than being injected.
    return Preconditions.checkNotNull(DatabaseModule.provideContentDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
