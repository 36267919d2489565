/*
 * Provides the injector for BootCompleteBroadcastService. dagger.android finds the builder below
 * under the service's class in the Service injector map, builds a subcomponent with
 * BootCompleteBroadcastServiceModule and injects the service.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.BootCompleteBroadcastService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent.class
)
public abstract class BootCompleteBroadcastServiceModule2 {
  private BootCompleteBroadcastServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(BootCompleteBroadcastService.class)
  abstract AndroidInjector.Factory<? extends Service> bindBootCompleteBroadcastServiceInjectorFactory(final BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent.BootCompleteBroadcastServiceSubcomponentBuilder builder);

  /**
   * Scoped with ReceiverScope: bindings in BootCompleteBroadcastServiceModule with that scope are
   * created once per built subcomponent and shared among the fields injected into that one
   * service.
   */
  @ReceiverScope
  @Subcomponent(
      modules = BootCompleteBroadcastServiceModule.class
  )
  public interface BootCompleteBroadcastServiceSubcomponent extends AndroidInjector<BootCompleteBroadcastService> {
    @Subcomponent.Builder
    abstract class BootCompleteBroadcastServiceSubcomponentBuilder extends AndroidInjector.Builder<BootCompleteBroadcastService> {
    }
  }
}
