/*
 * Yields an OttUserResponseStatusDao for injection: each get() asks the MainDatabase provider for
 * a database and forwards it to provideDao, the static path that delegates to DatabaseModule and
 * guards against null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.OttUserResponseStatusDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class OttUserResponseStatusDaoFactory implements Factory<OttUserResponseStatusDao> {
  private final Provider<MainDatabase> databaseProvider;

  public OttUserResponseStatusDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public OttUserResponseStatusDao get() {
    return provideDao(databaseProvider.get());
  }

  public static OttUserResponseStatusDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new OttUserResponseStatusDaoFactory(databaseProvider);
  }

  public static OttUserResponseStatusDao provideDao(MainDatabase database) {
    // checkNotNull throws NullPointerException with the message below when DatabaseModule returns
    // null, so a missing DAO fails at injection time.
    return Preconditions.checkNotNull(DatabaseModule.provideOttUserResponseStatusDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
