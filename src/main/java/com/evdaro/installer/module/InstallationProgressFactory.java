/*
 * Supplies an InstallationProgress for Dagger by passing a NotificationManager and a Context,
 * taken from providers, to provideInstallationProgress on a held NotificationModule.Companion.
 * Both providers are read on each call to get, with the notification manager first. The static
 * overload takes both values already resolved. Preconditions.checkNotNull rejects a null result
 * with a NullPointerException.
 */
package com.evdaro.installer.module;

import android.app.NotificationManager;
import android.content.Context;

import com.evdaro.w.installer.ui.InstallationProgress;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InstallationProgressFactory implements Factory {
  private final NotificationModule.Companion module;

  private final Provider<NotificationManager> notificationManagerProvider;

  private final Provider<Context> contextProvider;

  public InstallationProgressFactory(NotificationModule.Companion module,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.notificationManagerProvider = notificationManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return provideInstallationProgress();
  }

  public InstallationProgress provideInstallationProgress() {
    // The argument order must match the module method: the notification manager first, then the
    // context.
    return Preconditions.checkNotNull(module.provideInstallationProgress(notificationManagerProvider.get(), contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only stores its arguments; neither provider is queried until get is called.
   */
  public static InstallationProgressFactory create(NotificationModule.Companion module,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<Context> contextProvider) {
    return new InstallationProgressFactory(module, notificationManagerProvider, contextProvider);
  }

  public static InstallationProgress provideInstallationProgress(
      NotificationModule.Companion module, NotificationManager notificationManager,
      Context context) {
    return Preconditions.checkNotNull(module.provideInstallationProgress(notificationManager, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
