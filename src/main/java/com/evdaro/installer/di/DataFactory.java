/*
 * Dagger factory that builds a new RemoteConfigManager on every get(), reading the Context and
 * Preferences providers each time instead of caching either. The static create and the constructor
 * only store the two providers, so neither is read until get() or newInstance() runs.
 */
package com.evdaro.installer.di;

import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataFactory implements Factory<RemoteConfigManager> {
    private final Provider<Context> contextProvider;

    private final Provider<Preferences> preferencesProvider;

    @Override
    public RemoteConfigManager get() {
        return newInstance();
    }

    public DataFactory(Provider<Context> contextProvider,
            Provider<Preferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public RemoteConfigManager newInstance() {
        return new RemoteConfigManager(contextProvider.get(), preferencesProvider.get());
    }

    public static DataFactory create(Provider<Context> contextProvider,
            Provider<Preferences> preferencesProvider) {
        return new DataFactory(contextProvider, preferencesProvider);
    }
}
