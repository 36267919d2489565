/*
 * Hands out a new ContentDeserializer on every get(), while create() always returns the one shared
 * factory.
 */
package com.evdaro.w.installer.deserializer;

import dagger.internal.Factory;

public final class ContentDeserializer_Factory implements Factory<ContentDeserializer> {
    /**
     * The factory holds no state, so a single eager instance serves all callers.
     */
    private static final ContentDeserializer_Factory INSTANCE = new ContentDeserializer_Factory();

    @Override // javax.inject.Provider
    public ContentDeserializer get() {
        return new ContentDeserializer();
    }

    public static ContentDeserializer_Factory create() {
        return INSTANCE;
    }
}
