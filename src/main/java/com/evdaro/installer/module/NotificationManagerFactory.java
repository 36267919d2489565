/*
 * Supplies a NotificationManager for Dagger by passing the Context from contextProvider to
 * provideNotificationManager on a held NotificationModule.Companion. The context is fetched on
 * each call to get, and the static overload takes it directly. Preconditions.checkNotNull rejects
 * a null manager with a NullPointerException carrying the message shown.
 */
package com.evdaro.installer.module;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory {
  private final NotificationModule.Companion module;

  private final Provider<Context> contextProvider;

  public NotificationManagerFactory(NotificationModule.Companion module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return provideNotificationManager();
  }

  public NotificationManager provideNotificationManager() {
    // If the module returns null for the given context, injection fails here with a
    // NullPointerException instead of passing on a null manager.
    return Preconditions.checkNotNull(module.provideNotificationManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NotificationManagerFactory create(NotificationModule.Companion module,
      Provider<Context> contextProvider) {
    return new NotificationManagerFactory(module, contextProvider);
  }

  public static NotificationManager provideNotificationManager(NotificationModule.Companion module,
      Context context) {
    return Preconditions.checkNotNull(module.provideNotificationManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
