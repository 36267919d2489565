/*
 * Yields an InstallationProgress by feeding a NotificationManager and a Context to the static
 * NotificationModule.provideInstallationProgress. Unlike the HttpModule factories it keeps no
 * module instance, only the two providers, and it re-reads both on every get().
 */
package com.evdaro.installer.module;

import android.app.NotificationManager;
import android.content.Context;

import com.evdaro.w.installer.ui.InstallationProgress;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InstallationProgressFactory2 implements Factory<InstallationProgress> {
  private final Provider<NotificationManager> notificationManagerProvider;

  private final Provider<Context> contextProvider;

  public InstallationProgressFactory2(
      Provider<NotificationManager> notificationManagerProvider, Provider<Context> contextProvider) {
    this.notificationManagerProvider = notificationManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public InstallationProgress get() {
    // The notification manager is resolved before the context because Java evaluates arguments
    // left to right.
    return provideInstallationProgress(notificationManagerProvider.get(), contextProvider.get());
  }

  public static InstallationProgressFactory2 create(
      Provider<NotificationManager> notificationManagerProvider, Provider<Context> contextProvider) {
    return new InstallationProgressFactory2(notificationManagerProvider, contextProvider);
  }

  /**
   * Static so other code can build the progress object from values it already holds; a null result
   * throws NullPointerException with the message below.
   */
  public static InstallationProgress provideInstallationProgress(NotificationManager notificationManager, Context context) {
    return Preconditions.checkNotNull(NotificationModule.provideInstallationProgress(notificationManager, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
