/*
 * Builds a DeletedAppTrackerDao for dependency injection: get() takes a MainDatabase from the
 * injected provider and passes it to provideDao, which delegates to DatabaseModule and fails
 * instead of returning null.
 */
package com.evdaro.installer.module;

import com.evdaro.installer.database.DeletedAppTrackerDao;
import com.evdaro.installer.database.MainDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeletedAppTrackerDaoFactory implements Factory<DeletedAppTrackerDao> {
  private final Provider<MainDatabase> databaseProvider;

  public DeletedAppTrackerDaoFactory(Provider<MainDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DeletedAppTrackerDao get() {
    return provideDao(databaseProvider.get());
  }

  public static DeletedAppTrackerDaoFactory create(Provider<MainDatabase> databaseProvider) {
    return new DeletedAppTrackerDaoFactory(databaseProvider);
  }

  public static DeletedAppTrackerDao provideDao(MainDatabase database) {
    // Preconditions.checkNotNull turns a null DAO into a NullPointerException carrying this
    // message, so injection sites never receive null.
    return Preconditions.checkNotNull(DatabaseModule.provideDeletedAppTrackerDao(database),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
