/*
 * Supplies a new DatabaseMigrator, built from the Preferences provider's current value, on every
 * get() call.
 */
package com.evdaro.installer.database;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreferencesRepository_Factory implements Factory<DatabaseMigrator> {
  private final Provider<Preferences> preferences;

  public PreferencesRepository_Factory(Provider<Preferences> preferences) {
    this.preferences = preferences;
  }

  @Override
  public DatabaseMigrator get() {
    return create();
  }

  public DatabaseMigrator create() {
    return new DatabaseMigrator(preferences.get());
  }

  /**
   * Only wraps the provider; no Preferences value is fetched until get() or the instance create()
   * runs.
   */
  public static PreferencesRepository_Factory create(Provider<Preferences> preferences) {
    return new PreferencesRepository_Factory(preferences);
  }
}
