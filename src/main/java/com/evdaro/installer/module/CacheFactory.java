/*
 * Supplies the OkHttp Cache by passing the injected Context to HttpModule.provideCache. get()
 * reads the Context provider on every call and keeps no instance, so any sharing of the Cache
 * depends on how this factory is wrapped.
 */
package com.evdaro.installer.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;

public final class CacheFactory implements Factory<Cache> {
  private final HttpModule httpModule;

  private final Provider<Context> contextProvider;

  public CacheFactory(HttpModule httpModule, Provider<Context> contextProvider) {
    this.httpModule = httpModule;
    this.contextProvider = contextProvider;
  }

  @Override
  public Cache get() {
    return provideCache(httpModule, contextProvider.get());
  }

  public static CacheFactory create(HttpModule httpModule, Provider<Context> contextProvider) {
    return new CacheFactory(httpModule, contextProvider);
  }

  /**
   * Rejects a null Cache from the module with a NullPointerException rather than returning it.
   */
  public static Cache provideCache(HttpModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideCache(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
