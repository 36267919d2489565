/*
 * Builds a fresh ImageLoader on every get(), passing it a Context and a KeyStor taken from their
 * providers, so no instance is reused by the factory itself.
 */
package com.evdaro.installer.module;

import android.content.Context;

import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeyStorFactory implements Factory<ImageLoader> {
  private final Provider<Context> contextProvider;

  private final Provider<KeyStor> keyStorProvider;

  public KeyStorFactory(Provider<Context> contextProvider, Provider<KeyStor> keyStorProvider) {
    this.contextProvider = contextProvider;
    this.keyStorProvider = keyStorProvider;
  }

  @Override
  public ImageLoader get() {
    // Context comes first and KeyStor second, matching the ImageLoader constructor.
    return new ImageLoader(contextProvider.get(), keyStorProvider.get());
  }

  public static KeyStorFactory create(Provider<Context> contextProvider,
      Provider<KeyStor> keyStorProvider) {
    return new KeyStorFactory(contextProvider, keyStorProvider);
  }
}
