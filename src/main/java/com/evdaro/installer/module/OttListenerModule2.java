/*
 * Gives the OttListener receiver its injector: the class-keyed BroadcastReceiver map entry
 * resolves to the builder below, and the subcomponent it builds installs OttListenerModule and
 * injects that receiver.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.OttListener;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = OttListenerModule2.OttListenerSubcomponent.class
)
public abstract class OttListenerModule2 {
  /**
   * Private to block construction and subclassing.
   */
  private OttListenerModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(OttListener.class)
  abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindOttListenerInjectorFactory(final OttListenerModule2.OttListenerSubcomponent.OttListenerSubcomponentBuilder listener);

  @Subcomponent(
      modules = OttListenerModule.class
  )
  public interface OttListenerSubcomponent extends AndroidInjector<OttListener> {
    @Subcomponent.Builder
    abstract class OttListenerSubcomponentBuilder extends AndroidInjector.Builder<OttListener> {
    }
  }
}
