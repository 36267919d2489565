/*
 * Builds the download JobInfo binding. Each get() fetches a Context and Preferences from the
 * stored providers, passes them to the static JobModule.provideDownloadJobInfo, and returns the
 * result only if it is non-null.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleDownloadJobInfoFactory implements Factory<JobInfo> {
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  /**
   * Only stores the providers, so no dependency is resolved until get() is called.
   */
  public JobModuleDownloadJobInfoFactory(Provider<Context> context, Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo get() {
    return provideDownloadJobInfo();
  }

  public JobInfo provideDownloadJobInfo() {
    return Preconditions.checkNotNull(
            JobModule.provideDownloadJobInfo(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleDownloadJobInfoFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    // Returns a new factory on every call. There is no shared instance, because each factory holds
    // its own providers.
    return new JobModuleDownloadJobInfoFactory(context, preferences);
  }

  public static JobInfo provideDownloadJobInfo(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideDownloadJobInfo(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
