package com.evdaro.installer.logging;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies InstallerHelper2. Each get() creates a new instance from the current Context.
 */
public final class KeyFactory implements Factory<InstallerHelper2> {
    private final Provider<Context> contextProvider;

    @Override
    public InstallerHelper2 get() {
        return newInstance();
    }

    public KeyFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public InstallerHelper2 newInstance() {
        return new InstallerHelper2(contextProvider.get());
    }

    /**
     * Same effect as the constructor.
     */
    public static KeyFactory create(Provider<Context> contextProvider) {
        return new KeyFactory(contextProvider);
    }
}
