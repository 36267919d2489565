/*
 * Constructs a MobileIDPreferences from a Context and a Preferences. Both are resolved from
 * providers only when get() runs, so every call yields a new object.
 */
package com.evdaro.w.installer.model;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MobileIDPreferences_Factory implements Factory<MobileIDPreferences> {
    private final Provider<Context> contextProvider;

    private final Provider<Preferences> preferencesProvider;

    public MobileIDPreferences_Factory(
            Provider<Context> contextProvider,
            Provider<Preferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public MobileIDPreferences get() {
        // Arguments are evaluated left to right, so the Context is fetched before the Preferences.
        return new MobileIDPreferences(contextProvider.get(), preferencesProvider.get());
    }

    public static MobileIDPreferences_Factory create(
            Provider<Context> contextProvider,
            Provider<Preferences> preferencesProvider) {
        return new MobileIDPreferences_Factory(contextProvider, preferencesProvider);
    }
}
