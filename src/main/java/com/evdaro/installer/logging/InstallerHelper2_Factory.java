package com.evdaro.installer.logging;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstallerHelper2_Factory implements Factory<InstallerHelper2> {
  private final Provider<Context> contextProvider;

  public InstallerHelper2_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InstallerHelper2 get() {
    return new InstallerHelper2(contextProvider.get());
  }

  public static InstallerHelper2_Factory create(Provider<Context> contextProvider) {
    return new InstallerHelper2_Factory(contextProvider);
  }

  public static InstallerHelper2 newInstallerHelper2(Context context) {
    return new InstallerHelper2(context);
  }
}
