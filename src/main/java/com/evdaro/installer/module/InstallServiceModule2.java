/*
 * Gives InstallService its injector: the class-keyed Service map entry leads to the builder below,
 * which builds a subcomponent with InstallServiceModule and injects the service.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.InstallService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = InstallServiceModule2.InstallServiceSubcomponent.class
)
public abstract class InstallServiceModule2 {
  private InstallServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(InstallService.class)
  abstract AndroidInjector.Factory<? extends Service> bindInstallServiceInjectorFactory(final InstallServiceModule2.InstallServiceSubcomponent.InstallServiceSubcomponentBuilder builder);

  /**
   * With DatabaseScope here, bindings of that scope in InstallServiceModule are made once per
   * built subcomponent; this subcomponent is separate from the download one, so such instances are
   * not shared between them.
   */
  @DatabaseScope
  @Subcomponent(
      modules = InstallServiceModule.class
  )
  public interface InstallServiceSubcomponent extends AndroidInjector<InstallService> {
    @Subcomponent.Builder
    abstract class InstallServiceSubcomponentBuilder extends AndroidInjector.Builder<InstallService> {
    }
  }
}
