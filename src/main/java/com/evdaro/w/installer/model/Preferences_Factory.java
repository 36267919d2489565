/*
 * Wraps a SharedPreferences obtained from its provider in a new Preferences on each get().
 * create() is a static shortcut for the constructor.
 */
package com.evdaro.w.installer.model;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Preferences_Factory implements Factory<Preferences> {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public Preferences_Factory(Provider<SharedPreferences> sharedPreferencesProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public Preferences get() {
        // The SharedPreferences is looked up per call; the factory does not store it.
        return new Preferences(sharedPreferencesProvider.get());
    }

    public static Preferences_Factory create(Provider<SharedPreferences> sharedPreferencesProvider) {
        return new Preferences_Factory(sharedPreferencesProvider);
    }
}
