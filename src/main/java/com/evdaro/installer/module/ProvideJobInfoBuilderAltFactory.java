/*
 * Supplies a JobInfo.Builder by calling provideRegistrationJobBuilder on a JobModuleHelper
 * instance, passing the Context and Preferences its providers return at request time. The helper
 * is fixed when the factory is built, while the inputs are fetched anew on every get(). A null
 * from the helper becomes a NullPointerException carrying the fixed message.
 */
package com.evdaro.installer.module;

import android.app.job.JobInfo;
import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.installer.module.JobModule.JobModuleHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideJobInfoBuilderAltFactory implements Factory<JobInfo.Builder> {
  private final JobModuleHelper module;

  private final Provider<Context> context;

  private final Provider<Preferences> preferences;

  public ProvideJobInfoBuilderAltFactory(JobModuleHelper module, Provider<Context> context,
      Provider<Preferences> preferences) {
    this.module = module;
    this.context = context;
    this.preferences = preferences;
  }

  @Override
  public JobInfo.Builder get() {
    return provideAltJobInfoBuilder();
  }

  public JobInfo.Builder provideAltJobInfoBuilder() {
    // Calls the helper's provideRegistrationJobBuilder. The static provideAltJobInfoBuilder
    // repeats this call, so the two must stay in step.
    return Preconditions.checkNotNull(
            module.provideRegistrationJobBuilder(context.get(), preferences.get()), 
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a fresh factory on each call without invoking either provider.
   */
  public static ProvideJobInfoBuilderAltFactory create(JobModuleHelper module,
      Provider<Context> context, Provider<Preferences> preferences) {
    return new ProvideJobInfoBuilderAltFactory(module, context, preferences);
  }

  public static JobInfo.Builder provideAltJobInfoBuilder(JobModuleHelper instance, Context context,
      Preferences preferences) {
    return Preconditions.checkNotNull(
            instance.provideRegistrationJobBuilder(context, preferences), 
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
