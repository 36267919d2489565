/*
 * Feeds the static JobModule.provideAuthenticationJobBuilder with a Context and Preferences pulled
 * from providers, and returns the resulting JobInfo.Builder through Dagger's null check. There are
 * two entry paths: the instance path through get(), which resolves the providers, and the static
 * path, which takes plain values. Both end at the same module call and the same check.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModuleAuthenticationJobBuilderFactory implements Factory<JobInfo.Builder> {
  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public JobModuleAuthenticationJobBuilderFactory(Provider<Context> context,
      Provider<Preferences> preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    // Adds nothing of its own: this is the Provider entry point and it defers to the instance
    // method.
    return provideAuthenticationJobBuilder();
  }

  public JobInfo.Builder provideAuthenticationJobBuilder() {
    return Preconditions.checkNotNull(
            JobModule.provideAuthenticationJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobModuleAuthenticationJobBuilderFactory create(Provider<Context> context,
      Provider<Preferences> preferences) {
    return new JobModuleAuthenticationJobBuilderFactory(context, preferences);
  }

  /**
   * Throws NullPointerException instead of returning null if the module method yields null. The
   * arguments are passed through unchecked.
   */
  public static JobInfo.Builder provideAuthenticationJobBuilder(Context context, Preferences preferences) {
    return Preconditions.checkNotNull(
            JobModule.provideAuthenticationJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
