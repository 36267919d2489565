/*
 * Supplies a JobInfo.Builder from a JobModuleHelper instance rather than from a static module
 * method. get() resolves the Context and Preferences providers and calls provideAppUsageJobBuilder
 * on the helper given at construction. The result is null-checked, so a null from the helper
 * raises NullPointerException. The helper stays fixed for the factory's lifetime, while the two
 * inputs are looked up on each call.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideAppUsageJobBuilderFactory implements Factory<JobInfo.Builder> {
  /**
   * The instance the provide method is invoked on. The constructor does not check it, so a null
   * here fails only once get() calls through it.
   */
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideAppUsageJobBuilderFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return provideAppUsageJobBuilder();
  }

  public JobInfo.Builder provideAppUsageJobBuilder() {
    return Preconditions.checkNotNull(
            module.provideAppUsageJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProvideAppUsageJobBuilderFactory create(JobModuleHelper module,
      Provider<Context> context, Provider<Preferences> preferences) {
    return new ProvideAppUsageJobBuilderFactory(module, context, preferences);
  }

  /**
   * Static form that takes the helper explicitly, so callers can apply the module method and the
   * null check without a factory instance.
   */
  public static JobInfo.Builder provideAppUsageJobBuilder(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideAppUsageJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
