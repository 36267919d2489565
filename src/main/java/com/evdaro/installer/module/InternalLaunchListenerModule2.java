/*
 * Sets up injection for the InternalLaunchListener broadcast receiver. dagger.android looks up the
 * receiver's class in the BroadcastReceiver injector map, gets the builder bound below, builds a
 * subcomponent with InternalLaunchListenerModule and injects the receiver.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.InternalLaunchListener;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent.class
)
public abstract class InternalLaunchListenerModule2 {
  /**
   * Private constructor; the class only declares bindings.
   */
  private InternalLaunchListenerModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(InternalLaunchListener.class)
  abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindInternalLaunchListenerInjectorFactory(final InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent.InternalLaunchListenerSubcomponentBuilder listener);

  @Subcomponent(
      modules = InternalLaunchListenerModule.class
  )
  public interface InternalLaunchListenerSubcomponent extends AndroidInjector<InternalLaunchListener> {
    /**
     * Receives the receiver instance as its seed before build.
     */
    @Subcomponent.Builder
    abstract class InternalLaunchListenerSubcomponentBuilder extends AndroidInjector.Builder<InternalLaunchListener> {
    }
  }
}
