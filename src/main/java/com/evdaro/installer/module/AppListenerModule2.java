/*
 * Gives the AppListener broadcast receiver its injector: the map entry keyed by AppListener.class
 * resolves to this subcomponent builder, whose subcomponent carries AppListenerModule and injects
 * the receiver's members.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.AppListener;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = AppListenerModule2.AppListenerSubcomponent.class
)
public abstract class AppListenerModule2 {
  private AppListenerModule2() {
  }

  /**
   * Bound into the BroadcastReceiver injector map, not the Activity or Service one, as the
   * wildcard type requires.
   */
  @Binds
  @IntoMap
  @ClassKey(AppListener.class)
  abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindAppListenerInjectorFactory(final AppListenerModule2.AppListenerSubcomponent.AppListenerSubcomponentBuilder listener);

  @Subcomponent(
      modules = AppListenerModule.class
  )
  public interface AppListenerSubcomponent extends AndroidInjector<AppListener> {
    @Subcomponent.Builder
    abstract class AppListenerSubcomponentBuilder extends AndroidInjector.Builder<AppListener> {
    }
  }
}
