/*
 * Dagger factory for PackageUtils with one Context dependency. The constructor and the static
 * create only store the provider, and the Context is read inside newInstance, so a change in what
 * the provider returns shows up in the next instance.
 */
package com.evdaro.installer.logging;

import android.content.Context;
import com.evdaro.w.installer.logging.PackageUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies PackageUtils. Each get() creates a new instance from the current Context.
 */
public final class KeyFactory implements Factory<PackageUtils> {
    private final Provider<Context> contextProvider;

    @Override
    public PackageUtils get() {
        return newInstance();
    }

    public KeyFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public PackageUtils newInstance() {
        return new PackageUtils(contextProvider.get());
    }

    public static KeyFactory create(Provider<Context> contextProvider) {
        return new KeyFactory(contextProvider);
    }
}
