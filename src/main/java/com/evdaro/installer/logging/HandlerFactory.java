/*
 * Dagger factory that builds a new DeviceProvisioner on every get() from five providers, reading
 * each one at that moment so no dependency is cached here. The static create and the constructor
 * only store the providers, and newInstance does all the reading.
 */
package com.evdaro.installer.logging;

import android.content.Context;

import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.w.installer.model.MobileIDPreferences;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandlerFactory implements Factory<DeviceProvisioner> {
    private final Provider<Context> contextProvider;

    private final Provider<KeyStor> keyStorProvider;

    private final Provider<Preferences> preferencesProvider;

    /**
     * Kept apart from preferencesProvider because DeviceProvisioner takes both a Preferences and a
     * MobileIDPreferences as separate arguments.
     */
    private final Provider<MobileIDPreferences> mobileIdPreferencesProvider;

    private final Provider<RemoteConfigManager> dataProvider;

    @Override
    public DeviceProvisioner get() {
        return newInstance();
    }

    public HandlerFactory(Provider<Context> contextProvider, Provider<KeyStor> keyStorProvider,
            Provider<Preferences> preferencesProvider,
            Provider<MobileIDPreferences> mobileIdPreferencesProvider,
            Provider<RemoteConfigManager> dataProvider) {
        this.contextProvider = contextProvider;
        this.keyStorProvider = keyStorProvider;
        this.preferencesProvider = preferencesProvider;
        this.mobileIdPreferencesProvider = mobileIdPreferencesProvider;
        this.dataProvider = dataProvider;
    }

    public DeviceProvisioner newInstance() {
        // Providers are read left to right in the order DeviceProvisioner's constructor takes its
        // arguments; if one throws, the later ones are not read and nothing is built.
        return new DeviceProvisioner(contextProvider.get(), keyStorProvider.get(), preferencesProvider.get(), mobileIdPreferencesProvider.get(), dataProvider.get());
    }

    public static HandlerFactory create(Provider<Context> contextProvider,
            Provider<KeyStor> keyStorProvider, Provider<Preferences> preferencesProvider,
            Provider<MobileIDPreferences> mobileIdPreferencesProvider,
            Provider<RemoteConfigManager> dataProvider) {
        // Stores the providers without reading them, so nothing is resolved until get().
        return new HandlerFactory(contextProvider, keyStorProvider, preferencesProvider, mobileIdPreferencesProvider, dataProvider);
    }
}
