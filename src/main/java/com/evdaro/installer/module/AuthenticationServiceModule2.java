/*
 * Lets AuthenticationService be injected through its own subcomponent, found in the Service
 * injector map under the service's class and built with AuthenticationServiceModule.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.AuthenticationService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = AuthenticationServiceModule2.AuthenticationServiceSubcomponent.class
)
public abstract class AuthenticationServiceModule2 {
  private AuthenticationServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(AuthenticationService.class)
  abstract AndroidInjector.Factory<? extends Service> bindAuthenticationServiceInjectorFactory(final AuthenticationServiceModule2.AuthenticationServiceSubcomponent.AuthenticationServiceSubcomponentBuilder builder);

  /**
   * The ServiceScope annotation makes bindings with that same scope in AuthenticationServiceModule
   * hold one instance per built subcomponent, that is, per injected service object.
   */
  @ServiceScope
  @Subcomponent(
      modules = AuthenticationServiceModule.class
  )
  public interface AuthenticationServiceSubcomponent extends AndroidInjector<AuthenticationService> {
    @Subcomponent.Builder
    abstract class AuthenticationServiceSubcomponentBuilder extends AndroidInjector.Builder<AuthenticationService> {
    }
  }
}
