/*
 * Provides RegistrationService's injector. The Service map entry keyed by its class returns the
 * builder below; the subcomponent it builds installs RegistrationServiceModule and injects the
 * service.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.RegistrationService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = RegistrationServiceModule2.RegistrationServiceSubcomponent.class
)
public abstract class RegistrationServiceModule2 {
  private RegistrationServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(RegistrationService.class)
  abstract AndroidInjector.Factory<? extends Service> bindRegistrationServiceInjectorFactory(final RegistrationServiceModule2.RegistrationServiceSubcomponent.RegistrationServiceSubcomponentBuilder builder);

  /**
   * Scoped with ServiceScope2, not the ServiceScope used for AuthenticationService, so only
   * bindings marked ServiceScope2 can be cached here, once per built subcomponent.
   */
  @ServiceScope2
  @Subcomponent(
      modules = RegistrationServiceModule.class
  )
  public interface RegistrationServiceSubcomponent extends AndroidInjector<RegistrationService> {
    @Subcomponent.Builder
    abstract class RegistrationServiceSubcomponentBuilder extends AndroidInjector.Builder<RegistrationService> {
    }
  }
}
