/*
 * Ties AppConfirmationActivity to its own injector. The binding puts the subcomponent builder into
 * the activity injector map under the activity's class, and dagger.android uses that entry to
 * build an AppConfirmationActivitySubcomponent, with AppConfirmationActivityModule installed, to
 * inject one activity.
 */
package com.evdaro.installer.module;

import android.app.Activity;

import com.evdaro.w.installer.ui.ott.AppConfirmationActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.multibindings.ClassKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent.class
)
public abstract class AppConfirmationActivityModule2 {
  /**
   * Private, so this holder of binding declarations is never subclassed or constructed.
   */
  private AppConfirmationActivityModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(AppConfirmationActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAppConfirmationActivityInjectorFactory(final AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent.AppConfirmationActivitySubcomponentBuilder builder);

  @Subcomponent(
      modules = AppConfirmationActivityModule.class
  )
  public interface AppConfirmationActivitySubcomponent extends AndroidInjector<AppConfirmationActivity> {
    /**
     * Takes the activity instance as its seed and builds the subcomponent that injects it.
     */
    @Subcomponent.Builder
    abstract class AppConfirmationActivitySubcomponentBuilder extends AndroidInjector.Builder<AppConfirmationActivity> {
    }
  }
}
