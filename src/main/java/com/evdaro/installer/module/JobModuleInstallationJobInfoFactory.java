/*
 * Supplies the installation JobInfo by combining a Context and Preferences taken from providers in
 * the static JobModule.provideInstallationJobInfo. A null from that method becomes a
 * NullPointerException with the fixed message.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleInstallationJobInfoFactory implements Factory<JobInfo> {
  /**
   * Queried on every get(), so a provider that returns different Contexts over time gives the
   * module method different inputs.
   */
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModuleInstallationJobInfoFactory(Provider<Context> context, Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideInstallationJobInfo();
  }

  public JobInfo provideInstallationJobInfo() {
    return Preconditions.checkNotNull(
            JobModule.provideInstallationJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleInstallationJobInfoFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModuleInstallationJobInfoFactory(context, preferences);
  }

  /**
   * Static twin of the instance method for callers holding plain values. It skips the providers
   * but keeps the same non-null guarantee.
   */
  public static JobInfo provideInstallationJobInfo(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideInstallationJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
