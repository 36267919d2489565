/*
 * Registers UserResponseActivity for dagger.android injection: its class keys the builder below in
 * the Activity injector map, and each built subcomponent, with UserResponseActivityModule and no
 * scope annotation, injects one activity.
 */
package com.evdaro.installer.module;

import android.app.Activity;

import com.evdaro.w.installer.ui.ott.UserResponseActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = UserResponseActivityModule2.UserResponseActivitySubcomponent.class
)
public abstract class UserResponseActivityModule2 {
  private UserResponseActivityModule2() {
  }

  /**
   * The bound builder itself serves as the AndroidInjector.Factory stored in the map.
   */
  @Binds
  @IntoMap
  @ClassKey(UserResponseActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindUserResponseActivityInjectorFactory(final UserResponseActivityModule2.UserResponseActivitySubcomponent.UserResponseActivitySubcomponentBuilder builder);

  @Subcomponent(
      modules = UserResponseActivityModule.class
  )
  public interface UserResponseActivitySubcomponent extends AndroidInjector<UserResponseActivity> {
    @Subcomponent.Builder
    abstract class UserResponseActivitySubcomponentBuilder extends AndroidInjector.Builder<UserResponseActivity> {
    }
  }
}
