/*
 * Turns an injected Context into a NotificationManager through the static
 * NotificationModule.provideNotificationManager. It holds only the Context provider and reads it
 * on each get().
 */
package com.evdaro.installer.module;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory2 implements Factory<NotificationManager> {
  private final Provider<Context> contextProvider;

  public NotificationManagerFactory2(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    return provideNotificationManager(contextProvider.get());
  }

  public static NotificationManagerFactory2 create(Provider<Context> contextProvider) {
    return new NotificationManagerFactory2(contextProvider);
  }

  /**
   * A null manager from the module makes this throw NullPointerException with the message below
   * rather than return null.
   */
  public static NotificationManager provideNotificationManager(Context context) {
    return Preconditions.checkNotNull(NotificationModule.provideNotificationManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
