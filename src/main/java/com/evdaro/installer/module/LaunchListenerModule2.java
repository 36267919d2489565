/*
 * Maps LaunchListener.class in the BroadcastReceiver injector map to the builder of a subcomponent
 * that installs LaunchListenerModule, so dagger.android can build that subcomponent and inject
 * each LaunchListener instance it handles.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.LaunchListener;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = LaunchListenerModule2.LaunchListenerSubcomponent.class
)
public abstract class LaunchListenerModule2 {
  private LaunchListenerModule2() {
  }

  /**
   * The Binds method has no body; Dagger uses the builder itself as the AndroidInjector.Factory
   * stored in the map.
   */
  @Binds
  @IntoMap
  @ClassKey(LaunchListener.class)
  abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindLaunchListenerInjectorFactory(final LaunchListenerModule2.LaunchListenerSubcomponent.LaunchListenerSubcomponentBuilder listener);

  @Subcomponent(
      modules = LaunchListenerModule.class
  )
  public interface LaunchListenerSubcomponent extends AndroidInjector<LaunchListener> {
    @Subcomponent.Builder
    abstract class LaunchListenerSubcomponentBuilder extends AndroidInjector.Builder<LaunchListener> {
    }
  }
}
