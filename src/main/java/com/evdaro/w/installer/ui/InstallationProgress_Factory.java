/*
 * Builds InstallationProgress objects for the dependency graph. Each time get is called, it pulls
 * a NotificationManager and a Context from the two stored providers.
 */
package com.evdaro.w.installer.ui;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstallationProgress_Factory implements Factory<InstallationProgress> {
  private final Provider<NotificationManager> notificationManagerProvider;

  private final Provider<Context> contextProvider;

  public InstallationProgress_Factory(Provider<NotificationManager> notificationManagerProvider,
      Provider<Context> contextProvider) {
    this.notificationManagerProvider = notificationManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public InstallationProgress get() {
    // Nothing is cached here, so every call constructs a new InstallationProgress. The arguments
    // are fetched in constructor order, notification manager first.
    return new InstallationProgress(notificationManagerProvider.get(), contextProvider.get());
  }

  public static InstallationProgress_Factory create(
      Provider<NotificationManager> notificationManagerProvider,
      Provider<Context> contextProvider) {
    return new InstallationProgress_Factory(notificationManagerProvider, contextProvider);
  }
}
