/*
 * Wires MandatoryRemoveAppsActivity into activity injection: the Activity injector map gains an
 * entry keyed by its class, pointing at the subcomponent builder below. Each injection builds a
 * new subcomponent with MandatoryRemoveAppsActivityModule and injects the activity.
 */
package com.evdaro.installer.module;

import android.app.Activity;

import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent.class
)
public abstract class MandatoryRemoveAppsActivityModule2 {
  private MandatoryRemoveAppsActivityModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(MandatoryRemoveAppsActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindMandatoryRemoveAppsActivityInjectorFactory(final MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent.MandatoryRemoveAppsActivitySubcomponentBuilder builder);

  @Subcomponent(
      modules = MandatoryRemoveAppsActivityModule.class
  )
  public interface MandatoryRemoveAppsActivitySubcomponent extends AndroidInjector<MandatoryRemoveAppsActivity> {
    /**
     * AndroidInjector.Builder takes the activity through seedInstance before build() is called.
     */
    @Subcomponent.Builder
    abstract class MandatoryRemoveAppsActivitySubcomponentBuilder extends AndroidInjector.Builder<MandatoryRemoveAppsActivity> {
    }
  }
}
