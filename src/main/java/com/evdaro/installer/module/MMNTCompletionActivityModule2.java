/*
 * Registers MMNTCompletionActivity for injection. Its class keys an entry in the Activity injector
 * map whose value is the builder below; dagger.android builds a subcomponent with
 * MMNTCompletionActivityModule from it and injects the activity.
 */
package com.evdaro.installer.module;

import android.app.Activity;

import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent.class
)
public abstract class MMNTCompletionActivityModule2 {
  private MMNTCompletionActivityModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(MMNTCompletionActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindMMNTCompletionActivityInjectorFactory(final MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent.MMNTCompletionActivitySubcomponentBuilder builder);

  /**
   * Carries no scope annotation, so this subcomponent holds no scoped instances of its own.
   */
  @Subcomponent(
      modules = MMNTCompletionActivityModule.class
  )
  public interface MMNTCompletionActivitySubcomponent extends AndroidInjector<MMNTCompletionActivity> {
    @Subcomponent.Builder
    abstract class MMNTCompletionActivitySubcomponentBuilder extends AndroidInjector.Builder<MMNTCompletionActivity> {
    }
  }
}
