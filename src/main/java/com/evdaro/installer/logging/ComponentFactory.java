/*
 * Dagger factory that builds a new SimSocTask on every get() from six providers, reading each
 * provider at that moment so nothing is cached here. The static create and the constructor only
 * store the providers, and newInstance does all the reading.
 */
package com.evdaro.installer.logging;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.di.RemoteConfigManager;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ComponentFactory implements Factory<SimSocTask> {
    private final Provider<Context> contextProvider;

    private final Provider<KeyStor> keyStorProvider;

    private final Provider<AppController> serviceProvider;

    /**
     * Asked anew on each get(), so every SimSocTask receives whatever RemoteConfigManager this
     * provider returns at that moment.
     */
    private final Provider<RemoteConfigManager> dataProvider;

    private final Provider<Preferences> preferencesProvider;

    private final Provider<EventBus> eventBusProvider;

    @Override
    public SimSocTask get() {
        return newInstance();
    }

    public ComponentFactory(Provider<Context> contextProvider, Provider<KeyStor> keyStorProvider,
            Provider<AppController> serviceProvider, Provider<RemoteConfigManager> dataProvider,
            Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider) {
        this.contextProvider = contextProvider;
        this.keyStorProvider = keyStorProvider;
        this.serviceProvider = serviceProvider;
        this.dataProvider = dataProvider;
        this.preferencesProvider = preferencesProvider;
        this.eventBusProvider = eventBusProvider;
    }

    public SimSocTask newInstance() {
        // Providers are read left to right in the order SimSocTask's constructor takes its
        // arguments; if one throws, the later ones are not read and no task is built.
        return new SimSocTask(contextProvider.get(), keyStorProvider.get(), serviceProvider.get(), dataProvider.get(), preferencesProvider.get(), eventBusProvider.get());
    }

    public static ComponentFactory create(Provider<Context> contextProvider,
            Provider<KeyStor> keyStorProvider, Provider<AppController> serviceProvider,
            Provider<RemoteConfigManager> dataProvider, Provider<Preferences> preferencesProvider,
            Provider<EventBus> eventBusProvider) {
        // Wraps the providers without reading them, so every dependency is resolved later, at
        // get().
        return new ComponentFactory(contextProvider, keyStorProvider, serviceProvider, dataProvider, preferencesProvider, eventBusProvider);
    }
}
